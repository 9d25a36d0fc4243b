package ch.torrivo.bee.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the History of a Workflow.
 * The History is a list of string entries.
 * History entries are appended and can be serialized into a single string.
 */
public class History
{
	final static String HISTORY_FIELD_SEPARATOR=" - ";
	final static String TIME_RANGE_SEPARATOR="..";
	/**
	 * Split takes a regex, so ".." becomes "\.\." to match literal dots.
	 */
	final static String TIME_RANGE_SEPARATOR_REGEX=TIME_RANGE_SEPARATOR.replace(".", "\\.");
	private final List<String> history = new ArrayList<String>();
		
	/**
	 * Append message to the history.
	 * Messages which are the same as the ones in the last entries are not appended.
	 * Instead a time range is added to the currently open entry.
	 * 
	 * @param message
	 */
	public void append(String message){
		// The first entry has no previous message to compare against.
		if (history.isEmpty()){
			history.add(new Date()+HISTORY_FIELD_SEPARATOR+message);
		} else {			
			String lastEntry = history.get(history.size()-1);
			// Limit 2 keeps separators inside the message. "T - a - b" yields "a - b".
			String lastMessage = lastEntry.split(HISTORY_FIELD_SEPARATOR, 2)[1];
			if (lastMessage.equals(message)){
				//Concatenate the time ranges
				String startOfLastEvent = lastEntry.split(HISTORY_FIELD_SEPARATOR)[0].split(TIME_RANGE_SEPARATOR_REGEX)[0];
				if (startOfLastEvent.isEmpty()) startOfLastEvent = lastEntry.split(HISTORY_FIELD_SEPARATOR)[0];
				history.set(history.size()-1,startOfLastEvent+TIME_RANGE_SEPARATOR+new Date()+HISTORY_FIELD_SEPARATOR+message);
			} else {
				//Add new entry
				history.add(new Date()+HISTORY_FIELD_SEPARATOR+message);
			}			
		}
	}
	
	/**
	 * Serialize the History into a single string.
	 * Entries are separated by \n.
	 * @return string serialization of the History object
	 */
	public String get(){
		StringBuilder ret = new StringBuilder(); 
		for (String s : history){
			ret.append(s+"\n");
		}
		return ret.toString();
	}
}
