package com.dorrelia.xnmvpntrial;

/**
 * Holder of R.id resource ids, reached as gui.ResourceHolder.idHolder. It holds the ids that code reads through it.
 */
public final class IdResources {
    public final int profile_name = R.id.profile_name;
    public final int profile_layout = R.id.profile_layout;
    public final int profile_edit = R.id.profile_edit;
    public final int profile_state = R.id.profile_state;
}
