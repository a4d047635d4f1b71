/*
 * Marks the threads made by a wrapped ThreadFactory, so blocking storage calls can detect that
 * they run on the storage executor. They then fail fast instead of waiting on a task only their
 * own thread could run.
 */
package com.renroria.storage.spi;

import java.util.concurrent.ThreadFactory;

public final class StorageThreads {
    private static final ThreadLocal<Boolean> IN_STORAGE_THREAD = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private StorageThreads() {}

    // Wraps a thread factory so that tasks on its threads run flagged as storage-thread work.
    public static ThreadFactory marking(ThreadFactory delegate) {
        return runnable -> delegate.newThread(() -> {
            IN_STORAGE_THREAD.set(Boolean.TRUE);
            try {
                runnable.run();
            } finally {
                // Clearing the flag in finally runs even when the task throws, so the ThreadLocal
                // keeps no value past the wrapped task.
                IN_STORAGE_THREAD.remove();
            }
        });
    }

    public static boolean isStorageThread() {
        return IN_STORAGE_THREAD.get();
    }

    public static void assertNotStorageThread(String operation) {
        if (isStorageThread()) {
            throw new IllegalStateException(operation + " blocks, and was called from storage thread '"
                    + Thread.currentThread().getName() + "'. It would wait for a task that only this executor "
                    + "can run. Use the async variant, or attach the continuation to another executor with "
                    + "thenAcceptAsync/thenComposeAsync.");
        }
    }
}
