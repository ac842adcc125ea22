/*
 * Serializable entry for one media file with selection and video flags; the static list is shared
 * process-wide and is not serialized.
 */
package com.melbelio.jinxingda.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GridViewHolder implements Serializable {
    public String Path;
    public boolean IsVideo=false;
    public boolean IsSel=false;
    public String Name;
    public String Size;
    public static List<GridViewHolder> mGridViewHolderList=new ArrayList<GridViewHolder>();
}
