package com.obdarel.filemanager.activity;

import com.obdarel.filemanager.utils.TaskInfo;

/**
 * "Move to private zone": as ShareWithActivity, but the files are moved, not copied.
 */
public class MoveToActivity extends ShareWithActivity {

    @Override
    protected String getFlagKey() {
        return "private_zone_move_to_activity";
    }

    @Override
    protected int getTaskType() {
        return TaskInfo.PASTE_CUT;
    }
}
