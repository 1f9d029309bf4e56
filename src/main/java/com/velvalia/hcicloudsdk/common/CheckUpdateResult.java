/*
 * Carries the result of an update check as a list of per-file items.
 */
package com.velvalia.hcicloudsdk.common;

import java.util.ArrayList;

/**
 * 检查更新结果类
 * 
 */
public class CheckUpdateResult {
	
	/**
	 * Null until set; the list is shared by reference, not copied.
	 */
	private ArrayList<CheckUpdateResultItem> updateItemList;


	public ArrayList<CheckUpdateResultItem> getUpdateItemList() {
		return updateItemList;
	}

	public void setUpdateItemList(ArrayList<CheckUpdateResultItem> updateItemList) {
		this.updateItemList = updateItemList;
	}
}
