/*
 * Normalizes and checks the DEBUG_RECORD and DEBUG_PLAYBACK options. normalize rewrites each to
 * the absolute path of an existing directory or of a .rec file inside an existing directory, and
 * to an empty string otherwise. validate requires playback to be a directory and rejects both
 * options being set. Two static helpers read and write a file's creation time through the NIO
 * attribute API.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

/**
 * resolve and save full path for file
 */
public class DebugPathNormalizer implements PropsNormalizer {

    public static final DebugPathNormalizer INSTANCE = new DebugPathNormalizer();

    @Override
    public void normalize(FactoryAPI api, ConnectionDefinition def, ConnectionOptions props) {
        String debugRecord = props.getString(ConnectionPropertyNames.DEBUG_RECORD);
        String debugPlayback = props.getString(ConnectionPropertyNames.DEBUG_PLAYBACK);
        File recFile = resolveDebugPath(debugRecord);
        File playbackDir = resolveDebugPath(debugPlayback);
        // Example: "trace.REC" with an existing working directory becomes its absolute path, while
        // a "notes.txt" that is not a directory becomes "".
        String debugRecord1 = recFile == null ? "" : recFile.getAbsolutePath();
        String debugPlayback1 = playbackDir == null ? "" : playbackDir.getAbsolutePath();
        try {
            props.setString(ConnectionPropertyNames.DEBUG_PLAYBACK, debugPlayback1);
            props.setString(ConnectionPropertyNames.DEBUG_RECORD, debugRecord1);
        } catch (PropertyError e) {
            throw PhoenixErrorFactory.createErrorFromPropertyError(e);
        }
    }

    /** check and return path for file*/
    static File resolveDebugPath(String str) {
        if (StringUtils.isEmpty(str))
            return null;
        File path = new File(str);
        if (path.isDirectory())
            return path;
        // getAbsoluteFile gives a bare name like "a.rec" the working directory as its parent. The
        // suffix test ignores case, and the file itself need not exist yet.
        File parent = path.getAbsoluteFile().getParentFile();
        if (parent != null && parent.isDirectory() && path.getName().toLowerCase().endsWith(".rec"))
            return path;
        return null;
    }

    /** check path for file */
    @Override
    public void validate(FactoryAPI api, ConnectionDefinition def, ConnectionOptions props) {
        String debugRecord = props.getString(ConnectionPropertyNames.DEBUG_RECORD);
        String debugPlayback = props.getString(ConnectionPropertyNames.DEBUG_PLAYBACK);
        if (!StringUtils.isEmpty(debugPlayback)) {
            File dir = new File(debugPlayback);
            if (!dir.isDirectory())
                throw PhoenixErrorFactory.createError(9990);
        }
        // Having both set is an error even when each path is valid on its own.
        if (!StringUtils.isEmpty(debugRecord) && !StringUtils.isEmpty(debugPlayback))
            throw PhoenixErrorFactory.createError(9989);
    }

    /** return file creation time */
    public static long getCreationTime(File f) {
        try {
            FileTime time = (FileTime) Files.getAttribute(f.toPath(), "creationTime");
            // Long.MIN_VALUE means unknown. Any failure, such as a missing file or an unsupported
            // attribute, also yields it, so callers cannot tell the two cases apart.
            return time == null ? Long.MIN_VALUE : time.toMillis();
        } catch (Exception ex) {
            return Long.MIN_VALUE;
        }
    }

    /** save creation time for file */
    public static void setCreationTime(File f, long creationTime) throws IOException {

        FileTime fileTime = FileTime.fromMillis(creationTime);
        // Failures from Files.setAttribute, including IOException, reach the caller unchanged.
        Files.setAttribute(f.toPath(), "creationTime", fileTime);
    }
}
