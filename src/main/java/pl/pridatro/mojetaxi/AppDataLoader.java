package pl.pridatro.mojetaxi;

public class AppDataLoader {

	public AppDataLoader() {
		ActivationCode code;

		code = new ActivationCode();

		// The buffers are emptied before appending, so building this again does not duplicate
		// entries.
		AppState.lastError = "Szczecin";
			    
		code.setAddress(0,  47, 172,  82, 210);
		code.setAddress(1,  82,  97,  33,  14);

		// Each entry has three fields separated by "|".
		AppState.pendingRequests.add("operator|Stacjonarny|+48 100 100 101");
		AppState.pendingRequests.add("operator|Kom\u00f3rkowy|+48 500 100 102");
		AppState.pendingRequests.add("operator|Stacjonarny|+48 100 100 103");
		AppState.pendingRequests.add("operator|Stacjonarny|+48 10 100 04");
		code.setPhone("+48500100105");

	
		AppState.addressBuffer.setLength(0);
		// The "extra_a" item is described by the key=value entries in the next three buffers.
		AppState.addressBuffer.append("karty|psy|kombi|bagaznik|fotelik|voucher|extra_a");
		
		AppState.cityBuffer.setLength(0);
		AppState.cityBuffer.append("extra_a=Samoch\u00f3d 6-cio osobowy");
		
		AppState.streetBuffer.setLength(0);
		AppState.streetBuffer.append("extra_a=Dop\u0142ata 50% do kwoty przejazdu");
		
		AppState.notesBuffer.setLength(0);
		AppState.notesBuffer.append("extra_a=liczba_pasazerow");
		
				
		ConfigParser.loadConfig(AppState.historyBuffer.toString());
		// The number is padded to four digits, giving "0008.txt".
		AppState.pendingMessage = String.format("%s%s/%04d.txt", AppState.baseUrl, AppState.configPath, 8);
			    
	}
	
}
