package com.renrilin.backup.manifest.block

/** The block data file (cpbdf) under the name the Kotlin block silo (BlockSilo) imports; com.renrilin.backup.manifest.BlockDataFile holds it. */
typealias BlockDataFile = com.renrilin.backup.manifest.BlockDataFile
