/*
 * Tracks one global walkie-talkie color state and computes the next state from a requested one.
 * getNextstate only computes the result, so the caller must store it with setCurrentstate. Red
 * wins over green and orange requests, and only a grey request leaves red.
 */
package com.solmetix.tello.helper;

public class ColorStatesWalkieTalkie {

	public  static  final int GREY_STATE  	= 0;
	public  static  final int GREEN_STATE	= 1;
	public  static  final int RED_STATE 	= 2;
	public  static  final int ORANGE_STATE  = 3;

	/**
	 * Static and shared across the app. It starts as grey.
	 */
	private static int currentState = GREY_STATE;
	
	public static int getCurrentstate() {return currentState;}
	public static void setCurrentstate(int currentstate) {currentState = currentstate;}
	
	public static  int getNextstate(int request){
		
		// Any request outside 0 to 3, for example 7, falls through the switch and yields grey.
		int nextState = GREY_STATE;
		
		switch (request) {
		
		case GREY_STATE:
				nextState = request;
			break;

		case GREEN_STATE:
			if(currentState == RED_STATE){				
				nextState = RED_STATE;
			}else if(currentState == GREEN_STATE){
				nextState = GREEN_STATE;
			}else if(currentState == ORANGE_STATE){
				nextState = GREEN_STATE;
			}else if(currentState == GREY_STATE){
				nextState = GREEN_STATE;
			}
			break;
			
		case RED_STATE:
			if(currentState == GREEN_STATE){				
				nextState = RED_STATE;
			}else if(currentState == ORANGE_STATE){
				nextState = RED_STATE;			
			}else if(currentState == GREY_STATE){
				nextState = RED_STATE;
			}else if(currentState == RED_STATE){
				nextState = RED_STATE;
			}
			break;
			
		// Orange does not override an active color. For example, current green plus an orange
		// request stays green, and current red stays red.
		case ORANGE_STATE:
			if(currentState == RED_STATE){				
				nextState = RED_STATE;
			}else if(currentState == GREEN_STATE){
				nextState = GREEN_STATE;
			}else if(currentState == ORANGE_STATE){
				nextState = ORANGE_STATE;
			}else if(currentState == GREY_STATE){
				nextState = ORANGE_STATE;
			}
		break;
		}

		
		return nextState;
	}
	
	
}
