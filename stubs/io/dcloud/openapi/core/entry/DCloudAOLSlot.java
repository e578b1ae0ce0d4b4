// Stand-in for the uni-ad SDK (no registry serves it): a slot with its type (1 = splash).
package io.dcloud.openapi.core.entry;

public class DCloudAOLSlot {
    private final int type;

    public DCloudAOLSlot(int type) { this.type = type; }

    public int getType() { return type; }
}
