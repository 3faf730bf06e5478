/*
 * Plain holder for one contact: source type, phone number and name.
 */
package com.calvanor.common;

//联系人的信息
class ContactInfo
{
	public int 		iFromType;
	public String 	strPhone;
	public String 	strName;
}
