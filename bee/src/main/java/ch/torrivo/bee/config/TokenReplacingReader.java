package ch.torrivo.bee.config;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ch.torrivo.bee.config.workflow.substitution.VariableResolver;

/**
 * Reader that replaces every ${name} token of the wrapped reader with the value the resolver knows
 * for it. Tokens the resolver has no value for (null) are left as they are, so they can be resolved
 * later.
 */
public class TokenReplacingReader extends Reader
{
    /**
     * A token ends at the first closing brace, so in "${a}b}" the name is "a" and "b}" stays as
     * text; braces inside a name cannot nest.
     */
    private static final Pattern TOKEN = Pattern.compile("\\$\\{([^}]*)\\}");

    private final Reader source;

    private final VariableResolver resolver;

    private Reader replaced;

    public TokenReplacingReader(Reader source, VariableResolver resolver)
    {
        this.source = source;
        this.resolver = resolver;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException
    {
        // The whole source is read and substituted on the first read call. Later calls only drain
        // that buffer, so memory grows with the size of the input.
        if (replaced == null)
        {
            replaced = new StringReader(replaceTokens(readAll()));
        }
        return replaced.read(buffer, offset, length);
    }

    private String readAll() throws IOException
    {
        StringBuilder content = new StringBuilder();
        char[] chunk = new char[8192];
        for (int read = source.read(chunk); read != -1; read = source.read(chunk))
        {
            content.append(chunk, 0, read);
        }
        return content.toString();
    }

    private String replaceTokens(String content)
    {
        Matcher matcher = TOKEN.matcher(content);
        StringBuffer result = new StringBuffer();
        while (matcher.find())
        {
            String value = resolver.getValue(matcher.group(1));
            // quoteReplacement keeps "$" and "\" in a value literal. Without it, appendReplacement
            // would treat them as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    @Override
    public void close() throws IOException
    {
        // Only the wrapped reader holds a resource, so only it is closed.
        source.close();
    }
}
