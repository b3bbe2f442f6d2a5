/*
 * Holds the goods' fixed fields plus two optional ones, all shown by toString for logging.
 */
package com.changyou.mgp.sdk.mbi.game.platform.bean;

/** Stand-in for the channel SDK's goods to pay for (see PlatformGame). */
public class Goods {
	private final String goodsName;
	private final String goodsNumber;
	private final String goodsId;
	private final String goodsRegisterId;
	private final double goodsPrice;
	private String goodsDescribe;
	private String pushInfo;

	public Goods(String goodsName, String goodsNumber, String goodsId, String goodsRegisterId, double goodsPrice) {
		this.goodsName = goodsName;
		this.goodsNumber = goodsNumber;
		this.goodsId = goodsId;
		this.goodsRegisterId = goodsRegisterId;
		this.goodsPrice = goodsPrice;
	}

	public void setGoodsDescribe(String goodsDescribe) {
		this.goodsDescribe = goodsDescribe;
	}

	public void setPushInfo(String pushInfo) {
		this.pushInfo = pushInfo;
	}

	@Override
	public String toString() {
		return "goodsName=" + goodsName + ", goodsNumber=" + goodsNumber + ", goodsId=" + goodsId
				+ ", goodsRegisterId=" + goodsRegisterId + ", goodsPrice=" + goodsPrice
				+ ", goodsDescribe=" + goodsDescribe + ", pushInfo=" + pushInfo;
	}
}
