/*
 * Holds six strings set by the constructor. The fields are public and mutable, and nulls are
 * stored as given, with no checks.
 */
package com.calvanor.common;

// The parameters of a third-party payment, carried by the TIIRD_SDK_PAY_MSG message
class ThirdParamInfo
{
	public String strCosID;
	public String strPayType;
	public String strNotifyUrl;
	public String strOrderInfo;
	public String strInfo;
	public String strReason;

	public ThirdParamInfo(String strCosID, String strPayType, String strNotifyUrl, String strOrderInfo, String strInfo, String strReason)
	{
		this.strCosID = strCosID;
		this.strPayType = strPayType;
		this.strNotifyUrl = strNotifyUrl;
		this.strOrderInfo = strOrderInfo;
		this.strInfo = strInfo;
		this.strReason = strReason;
	}
}
