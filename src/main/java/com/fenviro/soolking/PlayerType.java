package com.fenviro.soolking;

/**
 * How a podcast track is played: streamed from its URL.
 */
public enum PlayerType
{
	/**
	 * The only value, so getPlayerType always returns it.
	 */
	STREAM
}
