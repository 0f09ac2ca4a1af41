package com.lenovo.optimizer.onekey;

public abstract class OneKeyItemBase {

    /**
     * Every item starts as NONEED.
     */
    private OneKeyItem.OptiStatus status = OneKeyItem.OptiStatus.NONEED;

    /**
     * set current optimization status
     * 
     * @param status optimization status
     */
    public final void setOptiStatus(OneKeyItem.OptiStatus status) {
        this.status = status;
    }

    /**
     * get current optimization status
     * 
     * @return return current optimization status
     */
    public final OneKeyItem.OptiStatus getOptiStatus() {
        return this.status;
    }

    /**
     * get whether the optimization processing is finished
     * 
     * @return true for optimization has finished,otherwise return false
     */
    public final boolean isOptiEnded() {
        // True only for END; START and WAITING count as not ended.
        if (this.status == OneKeyItem.OptiStatus.END) {
            return true;
        } else {
            return false;
        }
    }

}
