/*
 * Sorts transport mode labels into a few ModeCode groups by looking each label up in fixed string
 * lists. The lists are checked in order and the first one that holds the label decides the group.
 * A label found in no list gives null, so callers must handle that case.
 */
package com.renvibex.androidlib.util;

import java.util.Arrays;
import java.util.List;

public class ModeCodeHelper {

	public enum ModeCode {
		WALK, VEHICLE, TRAIN, TER_METRO, CAR_BUS, OTHERS
	};

	private static List<String> walk = Arrays.asList("MAP", "Walk", "Marche");
	private static List<String> vehicle = Arrays.asList("VEHICULE", "PrivateVehicle");
	private static List<String> train = Arrays.asList("OCETrain TER", "OCETGV", "OCETransilien", "OCArtesia",
			"OCECorail", "OCECorail", "Intercité", "OCECorail", "Lunéa", "OCEElipsos", "OCEEurostar", "OCEICE",
			"OCELyria", "OCEThalys", "OCETrain", "LocalTrain", "Train", "LongDistanceTrain");
	private static List<String> terMetro = Arrays.asList("Metro", "OCERER A", "OCERER B", "OCERER C", "OCERER D",
			"OCERER E", "OCETram", "OCETramtrain", "Tramway", "RapidTransit");
	private static List<String>	carBus = Arrays.asList("OCE9", "OCECar TER", "OCENavette", "OCENoctilien", "Bus", "Coach", "Shuttle", "Trolleybus");
	private static List<String> others = Arrays.asList("Taxi", "Waterborne", "Ferry", "Air", "Bicycle");

	/**
	 * Matching is exact and case-sensitive: "Bus" gives CAR_BUS, "bus" gives null, and a null
	 * label also gives null.
	 */
	public static ModeCode getMode(String mode) {
		return
				walk.contains(mode) ? ModeCode.WALK : 
					vehicle.contains(mode) ? ModeCode.VEHICLE : 
						train.contains(mode) ? ModeCode.TRAIN : 
							terMetro.contains(mode) ? ModeCode.TER_METRO : 
								carBus.contains(mode) ? ModeCode.CAR_BUS :
									others.contains(mode) ? ModeCode.OTHERS : null;

	}
}
