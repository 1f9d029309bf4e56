/*
 * Holds one name and value pair describing a property of a cloud capability, set and read through
 * plain accessors with no checks.
 */
package com.velvalia.hcicloudsdk.common;

/**云能力属性
 * 
 *
 */
public class CapabilityPropertyItem {

	/** 属性名称*/
	private String propertyName;
	/** 属性值*/
	private String propertyValue;
	
	public String getPropertyName() {
		return propertyName;
	}
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
	public String getPropertyValue() {
		return propertyValue;
	}
	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
