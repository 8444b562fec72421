// Stand-in for Alibaba's EMAS HA SDK (not served): the plugins AliHaAdapter can start.
package com.alibaba.ha.adapter;

public enum Plugin {
    tlog
}
