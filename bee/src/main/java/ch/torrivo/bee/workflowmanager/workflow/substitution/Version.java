/*
 * Parses a "major.minor.patch" string into three integers, keeps the original text, and orders
 * versions numerically part by part, so VariableResolverImpl can pick the highest matching
 * directory with Collections.max and still return its untrimmed name.
 */
package ch.torrivo.bee.workflowmanager.workflow.substitution;

public class Version implements Comparable<Version>
{
    private String original;
    private int major;
    private int minor;
    private int patch;

    public Version(String version) throws IllegalArgumentException
    {
        original = version;
        // The dot is escaped because split takes a regex; "1.2" yields two parts and is rejected.
        String[] versionParts = version.split("\\.");
        
        if (versionParts.length != 3)
        {
            throw new IllegalArgumentException("The version " + version + 
                    " is not valid. It should contain 3 numbers separated by periods following the pattern 'major.minor.patch'.");
        }
        // Removing preceding zeros.
        try
        {
            // The regex strips leading zeros but keeps a lone zero, so "007" becomes "7" and "0"
            // stays "0"; parts like "2a" fail parseInt.
            major = Integer.parseInt(versionParts[0].replaceFirst("^0+(?!$)", ""));
            minor = Integer.parseInt(versionParts[1].replaceFirst("^0+(?!$)", ""));
            patch = Integer.parseInt(versionParts[2].replaceFirst("^0+(?!$)", ""));
        }
        catch (NumberFormatException numEx)
        {
            throw new IllegalArgumentException("The version " + version 
                    + " is not valid. At least one of major, minor or patch subversion is not a number.", numEx);
        }
    }
    
    /**
     * 
     * @return the original non trimmed version string.
     */
    public String getOriginal()
    {
        return original;
    }
    
    /**
     * 
     * @return the version without leading zeros in its parts.
     */
    public String getTrimmed()
    {
        // "01.02.003" gives "1.2.3", the form the resolver matches against the configured version
        // pattern.
        return major + "." + minor + "." + patch;
    }

    @Override
    public int compareTo(Version other)
    { 
        // Major decides first, then minor, then patch: 2.0.0 ranks above 1.9.9, and "01.2.3"
        // equals "1.2.3".
        if (major < other.major)
        {
            return -1; 
        }
        else if (major > other.major)
        {
            return 1;
        }
        
        if (minor < other.minor)
        {
            return -1; 
        }
        else if (minor > other.minor)
        {
            return 1;
        }
        
        if (patch < other.patch)
        {
            return -1; 
        }
        else if (patch > other.patch)
        {
            return 1;
        }
        
        return 0;
    }

}
