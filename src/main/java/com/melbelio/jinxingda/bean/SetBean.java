/*
 * Mutable holder for four integer flight settings; the no-argument constructor leaves height,
 * speed, radius and follow distance at zero.
 */
package com.melbelio.jinxingda.bean;

public class SetBean {
    public int mFlyHeight;
    public int mFlySpeed;
    public int mFlyRadius;
    public int mFlyFollowDistance;

    public SetBean(){
    }
    public SetBean(int flyHeight,int flySpeed,int flyRadius,int flyFollowDistance){
        this.mFlyHeight = flyHeight;
        this.mFlySpeed = flySpeed;
        this.mFlyRadius = flyRadius;
        this.mFlyFollowDistance = flyFollowDistance;
    }
}
