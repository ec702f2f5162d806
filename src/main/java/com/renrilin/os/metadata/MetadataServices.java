/*
 * Reads, serializes and rebuilds file metadata for the current operating system through one shared
 * instance. A handler chosen from the OS fetches metadata for a file, and getMetadata and
 * getCompareMetadata turn its failures into a null result. flattenMetadata prefixes the serialized
 * object with its short type id. buildMetadata reads that id back, finds the class registered in
 * the constructor and fills a new instance from the remaining bytes.
 */
package com.renrilin.os.metadata;

import com.renrilin.exception.DebugException;
import com.renrilin.io.TinySerializer;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.mac.MacMetadataLibraryLoader;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.linux.metadata.LinuxMetadataHandler;
import com.renrilin.os.linux.metadata.LinuxMetadataV1;
import com.renrilin.os.linux.metadata.LinuxMetadataV2;
import com.renrilin.os.mac.acl.ACLUtil;
import com.renrilin.os.mac.metadata.MacMetadataConversionUtility;
import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.mac.metadata.MacMetadataV2;
import com.renrilin.os.mac.metadata.MacMetadataV3;
import com.renrilin.os.mac.metadata.MacMetadataV4;
import com.renrilin.os.mac.metadata.MacOfflineFileUtility;
import com.renrilin.os.win.metadata.WindowsMetadataHandler;
import com.renrilin.os.win.metadata.WindowsMetadataV1;
import com.renrilin.os.win.metadata.WindowsMetadataV2;
import com.renrilin.os.win.metadata.WindowsMetadataV3;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.AccessDeniedException;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;

public class MetadataServices implements IMetadataServices {
	private static final Logger log = LoggerFactory.getLogger(MetadataServices.class);

	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static MetadataServices instance;

	private final IMetadataHandler handler;
	/**
	 * Maps each metadata id to its class so buildMetadata can create the right type; every
	 * platform's versions are registered whatever the running OS, so bytes carrying any of these
	 * ids can be decoded on any OS.
	 */
	private final HashMap<Short, Class<?>> types = new HashMap<Short, Class<?>>();

	/**
	 * Synchronized so concurrent first calls build only one instance.
	 */
	public static synchronized MetadataServices getInstance() {
		if (instance == null) {
			instance = new MetadataServices();
		}

		return instance;
	}

	/**
	 * Any OS other than Macintosh or Windows falls to the Linux handler.
	 */
	private static IMetadataHandler createMetadataHandler() {
		IMetadataHandler handler;
		switch (SystemProperties.getOs()) {
			case Macintosh:
				handler = new MacMetadataHandler(PlatformFactory.getDarwinPlatform(), ACLUtil.getInstance(), new MacMetadataConversionUtility(), MacMetadataLibraryLoader.INSTANCE, new MacOfflineFileUtility());
				break;
			case Windows:
				handler = new WindowsMetadataHandler();
				break;
			default:
				handler = new LinuxMetadataHandler();
				break;
		}
		return handler;
	}

	private MetadataServices() {
		this(createMetadataHandler());
	}

	/**
	 * Package-private so a handler can be supplied directly instead of the OS-chosen one; all nine
	 * types are registered here either way.
	 */
	MetadataServices(IMetadataHandler handler) {
		this.handler = handler;

		addType(new MacMetadataV1());
		addType(new MacMetadataV2());
		addType(new MacMetadataV3());
		addType(new MacMetadataV4());
		addType(new WindowsMetadataV1());
		addType(new WindowsMetadataV2());
		addType(new WindowsMetadataV3());
		addType(new LinuxMetadataV1());
		addType(new LinuxMetadataV2());
	}

	/**
	 * Two classes reporting the same id would make decoding ambiguous, so a duplicate fails
	 * construction with a RuntimeException.
	 */
	private void addType(AMetadata metadata) {
		synchronized (types) {
			short id = metadata.getMetadataId();
			if (types.containsKey(id)) {
				throw new RuntimeException("Metadata type id already exists when adding metadata=" + metadata + ", id=" + id);
			} else {
				types.put(id, metadata.getClass());
			}
		}
	}

	private Class<?> getType(short id) {
		synchronized (types) {
			return types.get(id);
		}
	}


	@Override
	public IMetadataHandler getHandler() {
		return handler;
	}

	@Override
	public AMetadata getMetadata(File sourceFile) {
		AMetadata metadata = null;
		IMetadataHandler handler = getHandler();
		try {
			metadata = handler.getMetadata(sourceFile);
		} catch (InvalidPathException e) {
			log.debug("Invalid path on file={}, not getting metadata", sourceFile, e);
		} catch (AccessDeniedException e) {
			log.debug("Access denied, not getting metadata for file={}", sourceFile, e);
		} catch (NoSuchFileException nsfEx) {
			log.debug("File does not exist. Returning null metadata for {}", sourceFile);
		} catch (Exception e) {
			final String msg = "Problem getting metadata for " + sourceFile + ", " + e;
			log.warn(msg, new DebugException(msg, e));
		}
		return metadata;
	}

	/**
	 * Same error handling as getMetadata, but asks the handler for its comparison form of the
	 * metadata.
	 */
	public AMetadata getCompareMetadata(File sourceFile) {
		AMetadata metadata = null;
		IMetadataHandler handler = getHandler();
		try {
			metadata = handler.getCompareMetadata(sourceFile);
		} catch (InvalidPathException e) {
			log.debug("Invalid path on file={}, not getting metadata", sourceFile, e);
		} catch (AccessDeniedException e) {
			log.debug("Access denied, not getting metadata for file={}", sourceFile, e);
		} catch (NoSuchFileException nsfEx) {
			log.debug("File does not exist. Returning null metadata for {}", sourceFile);
		} catch (Exception e) {
			final String msg = "Problem getting metadata for " + sourceFile + ", " + e;
			log.warn(msg, new DebugException(msg, e));
		}
		return metadata;
	}

	@Override
	public byte[] getMetadataBytes(File sourceFile) throws IOException {
		AMetadata metadata = getMetadata(sourceFile);
		if (metadata != null) {
			return flattenMetadata(metadata);
		}
		log.trace("Metadata not found for sourceFile=" + sourceFile);
		return null;
	}

	@Override
	public byte[] getMetadataCompareBytes(File sourceFile) throws IOException {
		AMetadata metadata = getCompareMetadata(sourceFile);
		if (metadata != null) {
			return flattenMetadata(metadata);
		}
		log.trace("Metadata not found for sourceFile=" + sourceFile);
		return null;
	}

	@Override
	public byte[] flattenMetadata(AMetadata metadata) throws IOException {
		byte[] bytes = TinySerializer.toByteArray(metadata);
		ByteBuffer buf = ByteBuffer.allocate(2 + bytes.length);
		buf.putShort(metadata.getMetadataId());
		buf.put(bytes);

		// The flip does not change the result, since array() returns the whole backing array,
		// which the two puts fill exactly.
		buf.flip();

		return buf.array();
	}

	@Override
	public AMetadata buildMetadata(ByteBuffer data) throws Exception {
		short id = data.getShort();
		Class<?> cl = getType(id);

		AMetadata metadata = null;
		if (cl != null) {
			// Each registered class needs an accessible no-argument constructor, otherwise
			// newInstance throws out of this method.
			metadata = (AMetadata) cl.newInstance();

			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			TinySerializer.fromByteArray(metadata, bytes);
		} else {
			log.debug("No AMetadata class found for id=" + id);
		}
		return metadata;
	}
}
