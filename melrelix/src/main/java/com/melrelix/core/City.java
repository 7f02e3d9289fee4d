/*
 * Loads a tab-separated city table from a classpath resource once, when the class is initialised,
 * and indexes the rows it keeps in four static maps: by lower-case "name, country" id, by
 * lower-case name, by a three-letter upper-case code and by time zone ID. A row is kept when its
 * population exceeds MINIMUM_POPULATION or its column 7 holds PPLC or PPLA. When two kept rows
 * share a key, the map keeps the more populous one. Callers read only through the static getters;
 * getCity tries id, then name, then code.
 */
package com.melrelix.core;

import com.neovisionaries.i18n.CountryCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

public class City {
	static final Logger logger = LogUtils.getLogger(City.class);
	/**
	 * Read only while the static block runs, so changing it afterwards does not reload or refilter
	 * the cities.
	 */
	public static int MINIMUM_POPULATION = 500000;

	/**
	 * TreeMaps keep keys sorted, so getIDs, getCodes and getNames iterate alphabetically; the time
	 * zone map is only looked up, never listed.
	 */
	private static Map<String, City> cityIds = new TreeMap<String, City>();
	private static Map<String, City> cityCodes = new TreeMap<String, City>();
	private static Map<String, City> cityNames = new TreeMap<String, City>();
	private static Map<String, City> timeZoneCity = new HashMap<String, City>();
	static {
		loadCities();
	}

	private String name;
	private String code;
	private CountryCode country;
	private double latitude;
	private double longitude;
	private TimeZone timeZone;
	private int population;

	private City(String name, String code, CountryCode country, double latitude, double longitude, TimeZone timeZone,
			int population) {
		this.name = name;
		this.code = code;
		this.country = country;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timeZone = timeZone;
		this.population = population;
	}

	public String getId() {
		return name + ", " + country.getName();
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public CountryCode getCountry() {
		return country;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public int getPopulation() {
		return population;
	}

	@Override
	public String toString() {
		return String.format("%s, %s", name, country.getName());
	}

	private static void loadCities() {
		cityIds.clear();

		String dataName = (String) Configs.get("melrelix.cities.data");
		if (StringUtils.isNullOrEmpty(dataName)) {
			Localise.logFatal(logger, "cityIds data file name not defined - %1$s", "melrelix.cities.data");
			Program.exit(1);
		}

		InputStream data = City.class.getClassLoader().getResourceAsStream(dataName);
		if (data == null) {
			Localise.logFatal(logger, "cityIds data file does not exist %1$s", dataName);
			Program.exit(1);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(data));
		try {
			// Each row is split on tabs and read by column: 1 name, 3 comma-separated alternate
			// names, 4 latitude, 5 longitude, 7 admin code, 8 country code, 14 population, 17 time
			// zone ID.
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] values = line.split("\\t");
				int population;
				try {
					// A non-numeric population counts as 0, so such a row is kept only through the
					// PPLC or PPLA test.
					population = Integer.parseInt(values[14]);
				} catch (NumberFormatException e) {
					population = 0;
				}
				String adminCode = values[7];
				if (population > MINIMUM_POPULATION || adminCode.equals("PPLC") || adminCode.equals("PPLA")) {
					try {
						String code = getIataCode(values[3]);
						// Latitude and longitude are parsed here, before any map is touched, so a
						// row that fails parsing is left out of every map.
						City city = new City(values[1], code, CountryCode.getByCode(values[8]),
								Double.parseDouble(values[4]), Double.parseDouble(values[5]),
								TimeZone.getTimeZone(values[17]), population);

						// when a key is already taken, the more populous city keeps it
						City duplicateCity = cityIds.put(city.getId().toLowerCase(), city);
						// put has already replaced the old entry, so the older city is put back
						// only when it is strictly more populous; on equal populations the later
						// row wins.
						if (duplicateCity != null) {
							Localise.logInfo(logger, "Duplicate cities found - %1$s: %2$s & %3$s:%4$s",
									duplicateCity.getId(), duplicateCity, city.getId(), city);
							if (duplicateCity.getPopulation() > population)
								cityIds.put(duplicateCity.getId().toLowerCase(), duplicateCity);
						}
						duplicateCity = cityNames.put(city.getName().toLowerCase(), city);
						if ((duplicateCity != null) && (duplicateCity.getPopulation() > population))
							cityNames.put(duplicateCity.getName().toLowerCase(), duplicateCity);
						if (code != null) {
							duplicateCity = cityCodes.put(code, city);
							if (duplicateCity != null) {
								Localise.logInfo(logger, "Duplicate iata code cityIds found - %1$s: %2$s & %3$s", code,
										duplicateCity, city);
								if (duplicateCity.getPopulation() > population)
									cityCodes.put(code, duplicateCity);
							}
						}
						// Unlike the other maps, a tie keeps the city read first, because only a
						// strictly larger population replaces the entry.
						String id = city.getTimeZone().getID();
						City existing = timeZoneCity.get(id);
						if ((existing == null) || (existing.getPopulation() < city.getPopulation()))
							timeZoneCity.put(id, city);
					} catch (NumberFormatException e) {
						Localise.logError(logger, "Invalid latitude/longitude in %1$s", line);
					}
				}
			}
		} catch (IOException e) {
			Localise.logFatal(logger, "Problem reading cityIds file %1$s - %2$s", dataName, e.getMessage());
		} finally {
			try {
				data.close();
			} catch (IOException e) {
				Localise.logError(logger, "Could not close data file %1$s - %2$s", dataName, e.getMessage());
			}
		}
	}

	/**
	 * Returns the first alternate name that is exactly three characters and unchanged by
	 * upper-casing, e.g. "Lyon,LYS,Lugdunum" gives "LYS"; null when none qualifies, and then the
	 * city is not indexed by code.
	 */
	private static String getIataCode(String names) {
		for (String name : names.split(","))
			if ((name.length() == 3) && (name.equals(name.toUpperCase())))
				return name;
		return null;
	}

	/**
	 * These return the maps' live key and value views, not copies.
	 */
	public static Set<String> getIDs() {
		return cityIds.keySet();
	}

	public static Set<String> getCodes() {
		return cityCodes.keySet();
	}

	public static Set<String> getNames() {
		return cityNames.keySet();
	}

	public static Collection<City> getValues() {
		return cityIds.values();
	}

	/**
	 * The argument must be non-null, since each lookup changes its case.
	 */
	public static City getCity(String name) {
		City city = City.getCityByID(name);
		if (city == null) {
			city = City.getCityByName(name);
			if (city == null)
				city = City.getCityByCode(name);
		}
		return city;
	}

	public static City getCityByID(String id) {
		return cityIds.get(id.toLowerCase());
	}

	public static City getCityByCode(String code) {
		// Codes are stored upper-case, so "lys" and "LYS" find the same city.
		return cityCodes.get(code.toUpperCase());
	}

	public static City getCityByName(String name) {
		return cityNames.get(name.toLowerCase());
	}

	/**
	 * The time zone ID must match exactly; its case is not changed.
	 */
	public static City getCityByTimeZone(String id) {
		return timeZoneCity.get(id);
	}
}
