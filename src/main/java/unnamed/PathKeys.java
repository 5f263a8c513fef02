package unnamed;

// Helpers for building and splitting "path|query" keys

public class PathKeys
{
    // Join paths together
    public static String    join(String query, String... paths)
    {
        // Builds "a/b/c|query". With no paths the result is "|query"; a null query adds no
        // separator.
        StringBuilder buffer = new StringBuilder();
        if (paths != null && paths.length > 0)
        {
            buffer.append(paths[0]);

            for (int index = 1; index < paths.length; ++index)
            {
                buffer.append('/');
                buffer.append(paths[index]);
            }
        }

        if (query != null)
        {
            buffer.append('|');
            buffer.append(query);
        }

        return buffer.toString();
    }

    // Joins two path segments with a slash
    public static String    joinPath(String path, String query)
    {
        return path + "/" + query;
    }

    // Returns query part
    public static String    getQueryPart(String path)
    {
        String result = null;
        // Returns null when there is no "|". An empty string is returned when "|" is the last
        // character.
        int index = path.indexOf('|');
        if (index >= 0)
            result = path.substring(index + 1);
        return result;
    }

    // Returns path parts
    public static String[]  splitPath(String path)
    {
        int index = path.indexOf('|');
        if (index >= 0)
            path = path.substring(0, index);
        // Only the part before "|" is split on "/". String.split drops trailing empty segments, so
        // "a/b/" gives two segments.
        return path.split(String.valueOf('/'));
    }

    // Returns the second segment if the path has exactly two segments
    public static String    getSecondSegment(String path)
    {
        String result = null;
        String[] segments = splitPath(path);
        if (segments.length == 2)
            result = segments[1];
        return result;
    }
}
