/*
 * Names the byte values that open each property of a 7z header; RWArchive writes them before each
 * block, and kEnd closes the header and each of its info blocks.
 */
package org.welrano.zip7;

/**
 * The property ids of the 7z header (7zFormat.txt).
 */
public interface Header {

	int kEnd = 0x00;
	int kHeader = 0x01;
	int kMainStreamsInfo = 0x04;
	int kFilesInfo = 0x05;
	int kPackInfo = 0x06;
	int kUnPackInfo = 0x07;
	int kSubStreamsInfo = 0x08;
	int kSize = 0x09;
	int kCRC = 0x0A;
	int kFolder = 0x0B;
	int kCodersUnPackSize = 0x0C;
	int kNumUnPackStream = 0x0D;
	int kEmptyStream = 0x0E;
	int kEmptyFile = 0x0F;
	int kName = 0x11;
	int kMTime = 0x14;
	int kWinAttributes = 0x15;
}
