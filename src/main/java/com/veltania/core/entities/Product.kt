/*
 * Holds a purchasable product's id, price text and length in months.
 */
package com.veltania.core.entities

class Product(val id: String, val price: String, val months: Int)
