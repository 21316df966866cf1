/*
 * Plain tag holder; readTags leaves a field null when that tag is missing.
 */
package com.jalvomex.nadadering.mobilelegends;

/**
 * The tags read from an audio file.
 */
public class TrackInfo {
  public String artist;
  public String album;
  public String year;
}
