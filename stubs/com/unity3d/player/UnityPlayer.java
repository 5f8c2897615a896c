// Stands in for the Unity engine's player: the engine is not rebuilt here, so a message sent to
// the game is printed as one line with the object, the method and the message.
package com.unity3d.player;

public class UnityPlayer {
	public static void UnitySendMessage(String object, String method, String message) {
		System.out.println("UnitySendMessage " + object + " " + method + " " + message);
	}
}
