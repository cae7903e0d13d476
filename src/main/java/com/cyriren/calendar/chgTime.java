/*
 * Declares one no-argument callback, onClick, which implementing classes supply and callers
 * invoke.
 */
package com.cyriren.calendar;

interface chgTime
{
	//-----------------------------------------------------------------------------------------
	public abstract void onClick();
	//-----------------------------------------------------------------------------------------
}
