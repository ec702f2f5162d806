package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.transport.FileType;

/**
 * What processing a file gave: the file's path and type.
 */
public class FileData {

	private final String filePath;
	private final FileType fileType;

	private FileData(Builder builder) {
		this.filePath = builder.filePath;
		this.fileType = builder.fileType;
	}

	public String getFilePath() {
		return filePath;
	}

	public FileType getFileType() {
		return fileType;
	}

	public static class Builder {
		private String filePath;
		private FileType fileType;

		public Builder filePath(String filePath) {
			this.filePath = filePath;
			return this;
		}

		public Builder fileType(FileType fileType) {
			this.fileType = fileType;
			return this;
		}

		public FileData build() {
			return new FileData(this);
		}
	}
}
