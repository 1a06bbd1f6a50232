/*
 * Holds one string and returns it unchanged from toString, even null.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

public class DisplayText
{
	final String text;
	
	public DisplayText(String text)
	{
		this.text = text;
	}
	
	@Override
	public String toString()
	{
		return this.text;
	}
}
