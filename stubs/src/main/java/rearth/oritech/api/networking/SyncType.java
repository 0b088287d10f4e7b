// Stand-in for Oritech's SyncType: the two kinds of periodic block entity sync.
package rearth.oritech.api.networking;

public enum SyncType {
    TICK,
    SPARSE_TICK
}
