package com.mivorio.dev706481.app753012;

/** How the player gets its audio. */
public enum PlayerType { STREAM }
