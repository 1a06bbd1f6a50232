package com.zalmeto.aperturedatastudio.jdbc.greenplum.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bytes kept in memory in blocks of a fixed size, written and read at any position.
 */
public class ByteStore {
  private final int blockSize;
  private final List<byte[]> blocks;

  public ByteStore(int initialBlocks, int blockSizeKb) {
    this.blockSize = 1024 * blockSizeKb;
    this.blocks = new ArrayList<>(initialBlocks);
  }

  public void write(long position, byte[] data, int offset, int length) {
    while (length > 0) {
      int index = (int) (position / blockSize);
      int start = (int) (position % blockSize);
      while (blocks.size() <= index) {
        blocks.add(new byte[blockSize]);
      }
      int count = Math.min(length, blockSize - start);
      System.arraycopy(data, offset, blocks.get(index), start, count);
      position += count;
      offset += count;
      length -= count;
    }
  }

  /**
   * Returns the bytes from the position to the end of its block.
   */
  public byte[] read(long position) {
    byte[] block = blocks.get((int) (position / blockSize));
    return Arrays.copyOfRange(block, (int) (position % blockSize), blockSize);
  }

  /**
   * Forgets the content; with release set the blocks are given up too, else they are zeroed for
   * reuse.
   */
  public void clear(boolean release) {
    if (release) {
      blocks.clear();
    } else {
      for (byte[] block : blocks) {
        Arrays.fill(block, (byte) 0);
      }
    }
  }
}
