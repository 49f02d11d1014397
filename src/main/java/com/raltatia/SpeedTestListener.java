/*
 * Declares adding and removing the task and state listener kinds defined in
 * NetworkStateRepository, with a separate call for each kind and direction.
 */
package com.raltatia;

import org.jetbrains.annotations.NotNull;

public interface SpeedTestListener {


    void addTaskListener(@NotNull NetworkStateRepository.TaskListener listener);


    void addStateListener(@NotNull NetworkStateRepository.StateListener listener);

    void removeTaskListener(@NotNull NetworkStateRepository.TaskListener listener);


    void removeStateListener(@NotNull NetworkStateRepository.StateListener listener);

}
