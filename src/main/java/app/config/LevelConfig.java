/*
 * Holds public logging switches and a numeric level; isLevelAtLeast tests level >= the given
 * value, and levelName maps the level through LogLevels.nameOf.
 */
package app.config;

import java.io.PrintStream;

import app.log.LogLevels;

/**
 * 日志配置
 *
 */
public final class LevelConfig {

    public boolean enabled = true;
    public int level = 13;
    public boolean muted = false;
    public boolean debug = false;

    public final PrintStream errorStream = System.err;

    public LevelConfig() {}

    public boolean isLevelAtLeast(int logLevel) {
        return level >= logLevel;
    }

    public String levelName() {
        return LogLevels.nameOf(level);
    }

}
