/*
 * Holds one product entry: its name, expiry text, quantity, price and the id of the vehicle it
 * belongs to. Only the quantity can change after construction.
 */
package com.talralin.iforces.entities;

@SuppressWarnings( "ALL" )
public class ProductObject {


	private String productName;
	private String expires;
	/**
	 * Only this field has a setter, so every other value stays as the constructor set it.
	 */
	private int qty;
	private double productPrice;
	private String vehicleId;

	public ProductObject(String productName, String expires, int qty, double productPrice, String vehicleId) {
		this.productName = productName;
		this.expires = expires;
		this.qty = qty;
		this.productPrice = productPrice;
		this.vehicleId = vehicleId;
	}

	public String getProductName() {
		return productName;
	}

	public String getExpires() {
		return expires;
	}

	public int getQty() {
		return qty;
	}

	public double getProductPrice() {
		return productPrice;
	}

	public String getVehicleId() {
		return vehicleId;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	@Override
	public String toString() {
		// Shows only the name and expiry; quantity, price and vehicle id are left out.
		return "Product name and expires: " + productName + " " + expires;
	}


}
