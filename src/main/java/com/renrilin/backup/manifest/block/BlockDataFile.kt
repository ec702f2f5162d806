package com.renrilin.backup.manifest.block

/** The block data file (cpbdf) under the name the Kotlin block silo (015 BlockSilo) imports; 014's class holds it. */
typealias BlockDataFile = com.renrilin.backup.manifest.BlockDataFile
