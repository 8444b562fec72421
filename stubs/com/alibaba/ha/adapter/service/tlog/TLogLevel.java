// Stand-in for Alibaba's EMAS TLog SDK (not served): the lowest level a line needs to be kept.
package com.alibaba.ha.adapter.service.tlog;

public enum TLogLevel {
    VERBOSE(0), DEBUG(1), INFO(2), WARN(3), ERROR(4);

    final int priority;

    TLogLevel(int priority) {
        this.priority = priority;
    }
}
