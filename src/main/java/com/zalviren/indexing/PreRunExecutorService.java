/*
 * Thread pool that runs a shared task on the calling thread before each command is handed to the
 * pool.
 */
package com.zalviren.indexing;

import nonapi.io.github.classgraph.concurrency.AutoCloseableExecutorService;

public final class PreRunExecutorService extends AutoCloseableExecutorService {

  private Runnable preTask;

  public PreRunExecutorService(int numThreads, Runnable preTask) {
    super(numThreads);
    this.preTask = preTask;
  }

  @Override
  public final void execute(Runnable command) {
    // If this throws, the command is never submitted.
    preTask.run();
    super.execute(command);
  }

}
