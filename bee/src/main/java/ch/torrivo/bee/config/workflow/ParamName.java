/*
 * Maps each module parameter to its XML key; toString and getEnum both use that key, not the
 * constant name.
 */
package ch.torrivo.bee.config.workflow;

public enum ParamName {
	INDEX_BUILDER_DATASET("indexbuilder_dataset"),
	INDEX_BUILDER_REGEX("indexbuilder_regex"),
	INDEXES_PER_JOB("indexes_per_job"),
	INDEXES_START("indexes_start");

	private final String key;
	private ParamName(String key)
	{
		this.key = key;
	}
	
	@Override
	public String toString()
	{
		return this.key;
	}
	
	public static ParamName getEnum(String value)
	{
		for(ParamName p : values())
		{
			if(p.toString().equals(value))
			{
				return p;
			}
		}
		return null;
	}

}
