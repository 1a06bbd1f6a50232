/*
 * Normalizes and checks the two debug path options, DebugRecord and DebugPlayback, and provides
 * helpers to read and set a file's creation time. normalize replaces each option with the absolute
 * path that resolveDebugPath accepts, or with an empty string when it accepts none. validate
 * requires playback, when set, to be an existing directory, and rejects record and playback being
 * set together.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

public class DebugPathProperties implements PropertyNormalizer {
  public static final DebugPathProperties INSTANCE = new DebugPathProperties();

  @Override
  public void normalize(FactoryAPI api, PropertyContext descriptor, ConnectionOptions properties) {
    String record = properties.getString("DebugRecord");
    String playback = properties.getString("DebugPlayback");
    File recordFile = resolveDebugPath(record);
    File playbackFile = resolveDebugPath(playback);
    // An unusable path is stored as an empty string rather than left as typed. For example,
    // "logs/run.txt" becomes empty, while "logs/run.rec" with an existing logs directory becomes
    // its absolute path.
    String recordPath = recordFile == null ? "" : recordFile.getAbsolutePath();
    String playbackPath = playbackFile == null ? "" : playbackFile.getAbsolutePath();

    try {
      properties.setString("DebugPlayback", playbackPath);
      properties.setString("DebugRecord", recordPath);
    } catch (PropertyTypeException ex) {
      throw ExceptionFactory.propertyTypeException(ex);
    }
  }

  // Accepts an existing directory or a ".rec" file inside an existing directory.
  static File resolveDebugPath(String path) {
    if (StringUtil.isNullOrEmpty(path)) {
      return null;
    } else {
      File file = new File(path);
      if (file.isDirectory()) {
        return file;
      } else {
        // getAbsoluteFile gives a bare name such as "run.rec" the working directory as its parent,
        // whereas new File("run.rec").getParentFile() alone is null. The .rec file itself need not
        // exist, and the suffix check ignores case.
        File parent = file.getAbsoluteFile().getParentFile();
        return parent != null && parent.isDirectory() && file.getName().toLowerCase().endsWith(".rec") ? file : null;
      }
    }
  }

  @Override
  public void validate(FactoryAPI api, PropertyContext descriptor, ConnectionOptions properties) {
    String record = properties.getString("DebugRecord");
    String playback = properties.getString("DebugPlayback");
    // A path to a .rec file is accepted by resolveDebugPath but fails here, because playback must
    // be a directory.
    if (!StringUtil.isNullOrEmpty(playback) && !(new File(playback)).isDirectory()) {
      throw ExceptionFactory.newException(9990);
    } else if (!StringUtil.isNullOrEmpty(record) && !StringUtil.isNullOrEmpty(playback)) {
      throw ExceptionFactory.newException(9989);
    }
  }

  public static long getCreationTime(File file) {
    try {
      FileTime time = (FileTime)Files.getAttribute(file.toPath(), "creationTime");
      // Long.MIN_VALUE means the time is unknown. It is returned for a null attribute or for any
      // exception, such as a missing file.
      return time == null ? Long.MIN_VALUE : time.toMillis();
    } catch (Exception ex) {
      return Long.MIN_VALUE;
    }
  }

  public static void setCreationTime(File file, long millis) throws IOException {
    FileTime time = FileTime.fromMillis(millis);
    Files.setAttribute(file.toPath(), "creationTime", time);
  }
}
