/*
 * Holds a country code string and a name, both fixed at construction and read through getters.
 */
package com.lanbetro.prive;

public class ItemListOfCountries {
	
	
		private String   iso2code;
		private String   name;
		
		public ItemListOfCountries(String iso2code, String name) 
		{
			this.iso2code=iso2code;
			this.name =name;
		}
		public String getISO2Code() {
			return iso2code;
		}
		public String getName() {
			return name;
		}

}
