package com.fenviro.soolking;

/**
 * How a podcast track is played: streamed from its URL, or downloaded first.
 */
public enum PlayerType
{
	STREAM, DOWNLOAD
}
