/*
 * Sets the static AppConfig values for one city when constructed: the default city, operator
 * phones, shown options and their titles, notes and icons. It then parses configXml and builds
 * configUrl.
 */
package pl.pridatro.mojetaxi;

public class AppDataLoader {

	public AppDataLoader() {
		ActivationCode code;

		code = new ActivationCode();

		AppConfig.defaultCity = "Szczecin";
			    
		code.setAddress(0,  47, 172,  82, 210);
		code.setAddress(1,  82,  97,  33,  14);

		AppConfig.operatorPhones.add("operator|Stacjonarny|+48 100 100 101");
		AppConfig.operatorPhones.add("operator|Kom\u00f3rkowy|+48 500 100 102");
		AppConfig.operatorPhones.add("operator|Stacjonarny|+48 100 100 103");
		AppConfig.operatorPhones.add("operator|Stacjonarny|+48 100 100 104");
		code.setPhone("+48500100105");

	
		// Each buffer is emptied before appending, so its text is replaced, not extended.
		AppConfig.shownOptions.setLength(0);
		AppConfig.shownOptions.append("karty|psy|kombi|bagaznik|fotelik|voucher|extra_a");
		
		AppConfig.extraOptionTitles.setLength(0);
		AppConfig.extraOptionTitles.append("extra_a=Samoch\u00f3d 6-cio osobowy");
		
		AppConfig.optionNotes.setLength(0);
		AppConfig.optionNotes.append("extra_a=Dop\u0142ata 50% do kwoty przejazdu");
		
		AppConfig.extraOptionIcons.setLength(0);
		AppConfig.extraOptionIcons.append("extra_a=liczba_pasazerow");
		
				
		ConfigParser.loadConfig(AppConfig.configXml.toString());
		// For baseUrl "B" and configPath "P" this yields "BP/0008.txt", since %04d pads 8 to four
		// digits.
		AppConfig.configUrl = String.format("%s%s/%04d.txt", AppConfig.baseUrl, AppConfig.configPath, 8);
			    
	}
	
}
