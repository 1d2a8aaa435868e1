/*
 * Turns a list of entries into a sorted flat list with section-header rows, for a list view that
 * asks it for positions and dividers. The constructor calls processDataSorting, which wraps each
 * entry according to the sorting type and data class. Each entry becomes either a CategoryItem
 * grouped by general area, with account managers last, or a StatusItem grouped by attach status.
 * The items are sorted with compare, then a header item is inserted wherever the group changes.
 * Header items carry no data, so getType and getDividerType tell headers from data rows by a null
 * data object.
 */
package com.htc.ptg.htc.Utils;

import com.htc.lib1.cc.widget.IDividerController;
import com.htc.ptg.R;
import com.htc.ptg.attach.ProjectAttachService;
import com.htc.ptg.attach.SelectionListActivity;
import com.htc.ptg.htc.PTGApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProjectListHelper implements IDividerController, Comparator<ProjectListHelper.SortingItem> {
    /**
     * Indexed by status value: 0 is processing, 1 incomplete and 2 complete; getStatusTag returns
     * null outside that range.
     */
    private static final int[] RES_STATUS_STR = {
            R.string.htc_verify_account_processing, // indexed by status
            R.string.htc_verify_account_incomplete,
            R.string.htc_verify_account_complete };
    private final ArrayList<SortingItem> mSortedEntries = new ArrayList<SortingItem>();
    /**
     * The source list, which processDataSorting reads again on each call, so callers can refresh
     * the sorted list after changing it.
     */
    private ArrayList<?> mEntries = null;
    private Class<?> mDataType = null;
    private final SortingType mSortingType;

    public enum SortingType {
        BY_CATEGORY,
        BY_STATUS
    }
    
    private final static int DIVIDER_DEFAULT = 1;
    private final static int DIVIDER_NONE = 0;

    private final static int s_Processing = 0;
    private final static int s_Incomplete = 1;
    private final static int s_Complete = 2;

    @Override
    public int getDividerType(int curPos) {
        int res = DIVIDER_DEFAULT;
        if (curPos != (getSize() - 1)) {
            int type = getType(curPos);
            int typeNext = getType(curPos + 1);
            if (type == 1 || typeNext == 1) {
                res = DIVIDER_NONE;
            }
        }
        return res;
    }
    
    //0: data item; 1: section header
    public int getType(int pos) {
        // A position out of range also has no data, so it counts as a header.
        return (getDataByPos(pos) != null ? 0 : 1);
    }
    
    public ProjectListHelper(Class<?> dataType, ArrayList<?> entries, SortingType type) {
        mEntries = entries;
        mDataType = dataType;
        mSortingType = type;
        processDataSorting();
    }
    
    public static String getStatusTag(int s) {
        return (s>=0 && s<RES_STATUS_STR.length) ? PTGApplication.getAppContext().getResources().getString(RES_STATUS_STR[s]) : null; 
    }
    
    /**
     * Rebuilds the sorted list from scratch. Entries that do not match both the sorting type and
     * the data class are dropped, as are status entries without info.
     */
    public void processDataSorting() {
        ArrayList<SortingItem> li = new ArrayList<SortingItem>();
        if (mEntries != null && mDataType != null && mSortingType != null) {
            for (int i=0;i<mEntries.size();i++) {
                SortingItem item = null;
                if (mSortingType == SortingType.BY_CATEGORY && 
                        mDataType == SelectionListActivity.ProjectListEntry.class &&
                        mEntries.get(i) instanceof SelectionListActivity.ProjectListEntry) {
                    SelectionListActivity.ProjectListEntry p = (SelectionListActivity.ProjectListEntry) mEntries.get(i);
                    // Entries without project info become account-manager items with a null name,
                    // so they sort into the manager group.
                    item = (p.info != null && p != null) ? 
                            new CategoryItem(p.info.name, p.info.generalArea, p.am, p) : new CategoryItem(null, null, true, p);
                } else if (mSortingType == SortingType.BY_STATUS &&
                        mDataType == ProjectAttachService.ProjectAttachWrapper.class &&
                        mEntries.get(i) instanceof ProjectAttachService.ProjectAttachWrapper) {
                    ProjectAttachService.ProjectAttachWrapper p = (ProjectAttachService.ProjectAttachWrapper) mEntries.get(i);
                    int status = s_Processing;
                    // result 3: attach finished
                    if (p.result == 3) {
                        status = s_Complete;
                    } else if (p.result < 0) {
                        status = s_Incomplete;
                    }
                    item = (p.info != null) ? 
                            new StatusItem(p.info.name, status, p) : null; 
                }
                if (item != null)
                    li.add(item);
            }
            if (li.size() > 0) {
                Collections.sort(li, this);
                // Starting from an empty category and status -1 ensures the first data item gets a
                // header. Inserting at i moves the data item to i+1, and the extra i++ steps past
                // it, so [A1, A2, B1] becomes [hA, A1, A2, hB, B1].
                String category = "";
                int status = -1;
                for (int i=0;i<li.size();i++) {
                    if (li.get(i) instanceof CategoryItem) {
                        CategoryItem item = (CategoryItem)li.get(i);
                        String curCategory = item.mCategory;
                        // Groups are split ignoring case here, while sorting uses case-sensitive
                        // compareTo.
                        if (curCategory != null && !curCategory.equalsIgnoreCase(category)) {
                            CategoryItem listItem = new CategoryItem(null, curCategory, false, null);
                            li.add(i, listItem);
                            i++;
                            category = curCategory;
                        }
                    } else if (li.get(i) instanceof StatusItem) {
                        StatusItem item = (StatusItem) li.get(i);
                        int sCurStatus = item.mStatus;
                        if (sCurStatus != status) {
                            StatusItem listItem = new StatusItem(null, sCurStatus, null);
                            li.add(i, listItem);
                            i++;
                            status = sCurStatus;
                        }
                    }
                }
            }
        }
        
        // Cleared even when nothing matched, so a rebuild with no usable entries leaves an empty
        // list.
        mSortedEntries.clear();
        mSortedEntries.addAll(li);
    }
    
    public int getSize() {
        return mSortedEntries.size();
    }
    
    public SortingItem getItem(int position) {
        return (position>=0 && position<mSortedEntries.size()) ? mSortedEntries.get(position) : null;
    }
    
    public Object getDataByPos(int position) {
        SortingItem item = getItem(position);
        return (item != null ? item.mData : null);
    }

    @Override
    public int compare(SortingItem lhs, SortingItem rhs) {
        // Account-manager items sort after all others, then items are ordered by category or
        // status ascending, then by name. Null names or categories count as equal at that step,
        // and items of mixed kinds compare as equal.
        int result = 0;
        if (lhs != null && rhs != null) {
            if (lhs instanceof CategoryItem && rhs instanceof CategoryItem) {
                CategoryItem lhsCategoryItem = (CategoryItem) lhs;
                CategoryItem rhsCategoryItem = (CategoryItem) rhs;
                if (lhsCategoryItem.mIsMgr) {
                    result = rhsCategoryItem.mIsMgr ? 0 : 1;
                } else {
                    if (rhsCategoryItem.mIsMgr) {
                        result = -1;
                    }
                }
                if (result == 0 && lhsCategoryItem.mCategory != null && rhsCategoryItem.mCategory != null) {
                    result = lhsCategoryItem.mCategory.compareTo(rhsCategoryItem.mCategory);
                }
            } else if (lhs instanceof StatusItem && rhs instanceof StatusItem) {
                StatusItem lhsStatusItem = (StatusItem) lhs;
                StatusItem rhsStatusItem = (StatusItem) rhs;
                if (lhsStatusItem.mStatus > rhsStatusItem.mStatus) {
                    result = 1;
                } else if (lhsStatusItem.mStatus < rhsStatusItem.mStatus) {
                    result = -1;
                }
            }
            if (result == 0) {
                if (lhs.mName != null && rhs.mName != null) {
                    result = lhs.mName.compareTo(rhs.mName);
                }
            }
        }
        return result;
    }
    
    /**
     * Base row type; mData is null exactly for section headers.
     */
    public abstract class SortingItem {
        public final String mName;
        public final Object mData;
        
        public SortingItem(String name, Object data) {
            mName = name;
            mData = data;
        }
    }
    
    public class CategoryItem extends SortingItem {
        public final boolean mIsMgr;
        public final String mCategory;

        public CategoryItem(String name, String category, boolean mgr, Object data) {
            super(name, data);
            mIsMgr = mgr;
            // Account managers always get the group Account Manager, and null or empty categories
            // become Others, so mCategory is never null.
            mCategory = mIsMgr ? "Account Manager" : ((category != null && !category.isEmpty()) ? category : "Others");
        }
    }
    
    public class StatusItem extends SortingItem {
        /**
         * One of the status constants, also used as an index into RES_STATUS_STR.
         */
        public final int mStatus;
        
        public StatusItem(String name, int status, Object data) {
            super(name, data);
            mStatus = status;
        }
    }
}
