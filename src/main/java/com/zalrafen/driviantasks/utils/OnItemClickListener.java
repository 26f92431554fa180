package com.zalrafen.driviantasks.utils;

import com.zalrafen.driviantasks.api.task.Task;

/**
 * Told which task of a list was tapped.
 */
public interface OnItemClickListener {

    void onItemClick(Task task);
}
