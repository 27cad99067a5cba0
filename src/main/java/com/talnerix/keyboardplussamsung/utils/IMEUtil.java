package com.talnerix.keyboardplussamsung.utils;

public final class IMEUtil {

    private IMEUtil() {
    }

    public static class GCUtils {
        private static final String TAG = "KPlus_GCUtils";

        // Runs after the first try, each after a garbage collection.
        private static final int GC_RETRIES = 2;
        private static final long GC_WAIT_MILLIS = 200;

        private static final GCUtils sInstance = new GCUtils();

        public interface MemRelatedOperation {
            void operation();
        }

        public static GCUtils getInstance() {
            return sInstance;
        }

        /**
         * Runs the operation. On OutOfMemoryError it collects garbage and runs it again, up to
         * GC_RETRIES times. When every run fails, the last error is thrown if failWithError is
         * true; otherwise it is only logged.
         */
        public void peformOperationWithMemRetry(String tag, MemRelatedOperation operation, boolean failWithError) {
            for (int attempt = 0; ; attempt++) {
                try {
                    operation.operation();
                    return;
                } catch (OutOfMemoryError e) {
                    Log.w(tag, "Out of memory on try " + (attempt + 1) + " of the operation.", e);
                    if (attempt >= GC_RETRIES) {
                        if (failWithError) throw e;
                        Log.w(TAG, "Giving up the operation after " + (attempt + 1) + " tries.");
                        return;
                    }
                    System.gc();
                    try {
                        Thread.sleep(GC_WAIT_MILLIS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }
}
