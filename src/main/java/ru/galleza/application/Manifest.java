/*
 * Exposes the app's C2D_MESSAGE permission name as a constant.
 */
package ru.galleza.application;

public final class Manifest
{

	public static final class permission
	{
		public static final String C2D_MESSAGE = "ru.galleza.application.permission.C2D_MESSAGE";
	}
}
