/*
 * Reads one file through an AsyncFileBlocker running on a caller-supplied executor. Each block is
 * fed into a whole-file checksum and, when enabled, into a Rabin block builder that wraps the
 * supplied handler. Instances come only from the nested factory. extract drives the whole flow:
 * start the blocker, drain blocks until it reports completion, turn any blocking error into an
 * IOException, end the Rabin builder, then digest the checksum against the plan archive spec.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.backup.util.RabinBlockHandler;
import com.renrilin.backup.util.RabinBlockHandlerException;
import com.renrilin.backup.util.RabinFileBlockBuilder;
import com.renrilin.dataextraction.DataChecksumHandle;
import com.renrilin.dataextraction.DataChecksumResult;
import com.renrilin.dataextraction.DataChecksummer;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

public class BlockExtractor {

    private static Logger log = LoggerFactory.getLogger(BlockExtractor.class, "V3E::");

    private final File file;
    private final PlanArchiveSpec planArchiveSpec;
    private final Control control;
    private final RabinFileBlockBuilder rabin;
    private final ExecutorService fileBlockingExecutorService;
    private final boolean shouldExtractBlockData;

    /**
     * File, spec and control are required and rejected with NullPointerException, while the
     * executor is stored unchecked. Each extractor makes its own Rabin builder, so builder state
     * is never shared between extractors.
     */
    private BlockExtractor(File file, PlanArchiveSpec planArchiveSpec, Control control, RabinBlockHandler handler, ExecutorService fileBlockingExecutorService, boolean shouldExtractBlockData) {
        this.file = Preconditions.checkNotNull(file);
        this.planArchiveSpec = Preconditions.checkNotNull(planArchiveSpec);
        this.control = Preconditions.checkNotNull(control);
        this.rabin = new RabinFileBlockBuilder(handler, 1);
        this.fileBlockingExecutorService = fileBlockingExecutorService;
        this.shouldExtractBlockData = shouldExtractBlockData;
    }

    /**
     * The blocker is polled until isComplete; an empty Optional means no block is ready yet, and
     * the loop polls again. A ControlException from control.check aborts before that block is
     * counted, closes the blocker through try-with-resources, and skips rabin.end and the digest.
     */
    DataChecksumResult extract() throws ControlException, FileNotFoundException, RabinBlockHandlerException, IOException {
        log.trace("extracting {}", file);

        DataChecksumHandle fileChecksumHandle = DataChecksummer.newDataChecksumHandle();
        try (AsyncFileBlocker fileBlocker = new AsyncFileBlocker(file, RabinFileBlockBuilder.MIN_BLOCK_SIZE, 5, fileBlockingExecutorService)) {
            fileBlocker.start();

            while (!fileBlocker.isComplete()) {
                Optional<AsyncFileBlocker.FileBlock> optBlock = fileBlocker.getNextBlock();
                if (optBlock.isPresent()) {
                    AsyncFileBlocker.FileBlock block = optBlock.get();
                    log.trace("Pushing {} bytes", block.getByteCount());
                    // pause/resume or terminate check before each push
                    control.check();

                    // Every block enters the checksum whether or not Rabin processing is on, so
                    // the digest covers all bytes the blocker delivered.
                    fileChecksumHandle.push(block.getBytes(), block.getByteCount());

                    //the BlockExtractor can be used to fingerprint internal block data of a file for content defined tokenization/de-dupe
                    //the caller can toggle whether the file should be processed for this purpose
                    if (this.shouldExtractBlockData) {
                        log.trace("Processing file block to determine content-defined (Rabin) boundary");
                        rabin.push(block.getBytes(), block.getByteCount());
                    }
                }
            }

            //check for and handle error in the file blocking
            if (fileBlocker.isError()) {
                // The error check runs after the loop, so blocks read before the failure were
                // already pushed; throwing here still prevents the digest, and the blocker is
                // closed on the way out.
                throw new IOException("Error blocking file.", fileBlocker.getError());
            }
        }

        // This runs after the blocker is closed, and also when Rabin pushing was off, so the
        // builder is ended on every pass that reaches this point.
        rabin.end();

        log.trace("Completed block extraction of file {}", file);

        return fileChecksumHandle.digest(planArchiveSpec);
    }

    public static class BlockExtractorFactory {
        public BlockExtractor create(File file, PlanArchiveSpec planArchiveSpec, Control control,
                                     RabinBlockHandler handler, ExecutorService fileBlockingExecutorService, Boolean shouldExtractBlockData) {
            // Passing a null shouldExtractBlockData throws NullPointerException, because the
            // Boolean is unboxed for the constructor.
            BlockExtractor extractor = new BlockExtractor(file, planArchiveSpec, control, handler, fileBlockingExecutorService, shouldExtractBlockData);
            return extractor;
        }
    }
}
