/*
 * Defines the rows of the one-key list: each has a kind, an optimization status, and scan and
 * optimization results. ScanResult carries the type the adapter groups rows by, a summary for
 * display, an optimizable flag and a tap callback. CatalogItem is the header row, with kind
 * CATALOG and status NONEED, no results, and it is never optimizable.
 */
package com.lenovo.optimizer.onekey;

public interface OneKeyItem {

    enum ItemKind {
        CATALOG,
        OPTI_ITEM,
    };
    
    enum OptiStatus {
        NONEED,           // no need to optimize
        WAITING,          // waiting (for manual item to optimize)
        START,            // optimization started
        END,              // optimization ended
    };
    
    final class ScanResult {
        
        // result type
        public enum ResultType {
            SCAN_RESULT_AUTO_OPTI,      // scanning result is auto optimize
            SCAN_RESULT_MANUAL_OPTI,    // scanning result is manual optimize
            OPTI_RESULT,                // optimization result
        }
    
        public interface ResultCallback {
            void onResult();
        };
        
        private ResultType type;        // result type
        private CharSequence summary;   // result summary
        private boolean optimizable;
        private ResultCallback callback;
        
        /**
         * The summary and callback start as null and optimizable as false until their setters run.
         */
        public ScanResult(ResultType type) {
            this.type = type;
            this.summary = null;
            this.optimizable = false;
        }
        
        public final ResultType getType() {
            return this.type;
        }
        
        public final void setSummary(CharSequence summary) {
            this.summary = summary;
        }
        
        public final CharSequence getSummary() {
            return this.summary;
        }
        
        public final void setOptimizable(boolean optimizable) {
            this.optimizable = optimizable;
        }
        
        public final boolean isOptimizable() {
            return this.optimizable;
        }
        
        public final void setCallback(ResultCallback callback) {
            this.callback = callback;
        }
        
        /**
         * The adapter calls this when a waiting manual row is tapped; with no callback set it does
         * nothing.
         */
        public final void invokeCallback() {
            if (this.callback != null) {
                this.callback.onResult();
            }
        }
        
    };
    
    final class CatalogItem implements OneKeyItem {

        private CharSequence title;

        public CatalogItem(CharSequence title) {
            this.title = title;
        }
        
        public final CharSequence getTitle() {
            return this.title;
        }

        public final int getIconRes() {
            return 0;
        }

        public final CharSequence getSummary() {
            return null;
        }

        public final ItemKind getKind() {
            return ItemKind.CATALOG;
        }

        public final boolean isOptimizable() {
            return false;
        }

        public final boolean isProgressive() {
            return false;
        }

        /**
         * Header rows have null scan and optimization results. The adapter reads results only from
         * OPTI_ITEM rows, and the optimize pass skips rows whose result is null.
         */
        public final ScanResult getScanResult() {
            return null;
        }

        public final ScanResult getOptiResult() {
            return null;
        }

        public final OptiStatus getOptiStatus() {
            return OptiStatus.NONEED;
        }
        
    };
    
    CharSequence getTitle();

    int getIconRes();

    CharSequence getSummary();

    ItemKind getKind();

    boolean isOptimizable();

    boolean isProgressive();

    ScanResult getScanResult();

    ScanResult getOptiResult();

    OptiStatus getOptiStatus();
    
};
