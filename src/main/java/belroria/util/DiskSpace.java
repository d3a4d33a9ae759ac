/*
 * Checks that a path is an existing, absolute directory and records the total and usable bytes of
 * its file system once, at construction. It then reports the usable share as a percentage. The
 * figures never refresh, so a new instance is needed for current values.
 */
package belroria.util;

import java.io.File;

/**
 * Wrapper around {@code java.io.File#getTotalSpace()} and
 * {@code java.io.File#getUsableSpace()} methods.
 */
public class DiskSpace {

  private File fileSystem;

  private long totalSpace;
  private long usableSpace;

  /**
   * 
   * @param dirPath
   *          a directory, must be absolute, and must exist
   */
  public DiskSpace(String dirPath) {
    this.fileSystem = new File(dirPath);

    // The checks run in this order, so a missing relative path is reported as not existing rather
    // than as not absolute.
    if (!fileSystem.exists()) {
      throw new IllegalArgumentException("dirPath does not exist: " + dirPath);
    }
    if (!fileSystem.isAbsolute()) {
      throw new IllegalArgumentException("dirPath must be absolute: " + dirPath);
    }
    if (!fileSystem.isDirectory()) {
      throw new IllegalArgumentException("dirPath is not a directory: " + dirPath);
    }

    this.totalSpace = fileSystem.getTotalSpace();
    this.usableSpace = fileSystem.getUsableSpace();
  }

  public long getTotalSpace() {
    return this.totalSpace;
  }

  public long getUsableSpace() {
    return this.usableSpace;
  }

  /**
   * With 7e9 usable bytes out of 1e11, the result is 7.0. A total of 0 gives NaN or Infinity from
   * the double division instead of an exception.
   */
  public double getPercentRemaining() {
    double usable = (double) this.usableSpace;
    double total = (double) this.totalSpace;
    return (usable / total) * 100.0d;
  }

  /**
   * The threshold is in percent, not a fraction, and the comparison is strict: 7f with exactly 7.0
   * percent remaining gives false.
   */
  public boolean isPercentRemainingLessThanThreshold(float threshold) {
    return getPercentRemaining() < threshold;
  }

  
  
  public static void main(String[] args) {
    DiskSpace ds = new DiskSpace("/");
    System.out.println("total space: " + ds.getTotalSpace());
    System.out.println("usable space: " + ds.getUsableSpace());
    System.out.println("% remaining: " + ds.getPercentRemaining());
    System.out.println("% remaining < 7%: " + ds.isPercentRemainingLessThanThreshold(7f));
  }
  
}
