// Stand-in for Druid SQL on the router (POST /druid/v2/sql) over the system tables, as
// DruidApiClient's queries use it: SELECT [DISTINCT] columns, or SUM/COUNT aggregates with an
// optional FILTER (WHERE ...), FROM sys.segments or sys.servers [WHERE ...]; no GROUP BY or joins.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates one query over the rows of a system table; the result is Druid's "object" format, a
 * list of rows. A query outside the subset above throws SqlException.
 */
final class DruidSql
{
  private static final Pattern TOKEN = Pattern.compile(
      "\\s*(?:(\"[^\"]*\")|('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_.]*)|(<>|!=|<=|>=|[=<>(),*]))"
  );

  /**
   * A query the stand-in cannot parse or answer.
   */
  static class SqlException extends Exception
  {
    SqlException(String message)
    {
      super(message);
    }
  }

  private final List<String> tokens = new ArrayList<>();
  private int next;

  private DruidSql(String sql) throws SqlException
  {
    final String text = sql.trim().replaceAll(";$", "");
    final Matcher matcher = TOKEN.matcher(text);
    int at = 0;
    while (at < text.length()) {
      if (!matcher.find(at) || matcher.start() != at) {
        if (text.substring(at).isBlank()) {
          break;
        }
        throw new SqlException(String.format("Unexpected text at [%s]", text.substring(at)));
      }
      for (int group = 1; group <= 5; group++) {
        if (matcher.group(group) != null) {
          tokens.add(matcher.group(group));
        }
      }
      at = matcher.end();
    }
  }

  /**
   * A select item: a column, or an aggregate over a column (null for COUNT(*)) with its filter.
   */
  private static class Item
  {
    private String function;
    private String column;
    private Predicate<Map<String, Object>> filter = row -> true;
    private String name;
  }

  static List<Map<String, Object>> execute(String sql, Function<String, List<Map<String, Object>>> tables)
      throws SqlException
  {
    return new DruidSql(sql).run(tables);
  }

  private List<Map<String, Object>> run(Function<String, List<Map<String, Object>>> tables) throws SqlException
  {
    expect("SELECT");
    final boolean distinct = accept("DISTINCT");
    final List<Item> items = new ArrayList<>();
    do {
      items.add(item(items.size()));
    } while (accept(","));
    expect("FROM");
    final String table = identifier();
    final Predicate<Map<String, Object>> where = accept("WHERE") ? or() : row -> true;
    if (next < tokens.size()) {
      throw new SqlException(String.format("Unsupported clause at [%s]", tokens.get(next)));
    }

    final List<Map<String, Object>> rows = tables.apply(table);
    if (rows == null) {
      throw new SqlException(String.format("Object '%s' not found", table));
    }
    final List<Map<String, Object>> matching = new ArrayList<>();
    for (Map<String, Object> row : rows) {
      if (where.test(row)) {
        matching.add(row);
      }
    }

    final boolean aggregate = items.stream().anyMatch(x -> x.function != null);
    if (aggregate) {
      if (items.stream().anyMatch(x -> x.function == null)) {
        throw new SqlException("Columns next to aggregates need a GROUP BY, which the stand-in does not support");
      }
      final Map<String, Object> result = new LinkedHashMap<>();
      for (Item item : items) {
        result.put(item.name, aggregate(item, matching));
      }
      return List.of(result);
    }
    final List<Map<String, Object>> result = new ArrayList<>();
    for (Map<String, Object> row : matching) {
      final Map<String, Object> projected = new LinkedHashMap<>();
      for (Item item : items) {
        if (!row.containsKey(item.column)) {
          throw new SqlException(String.format("Column '%s' not found in table '%s'", item.column, table));
        }
        projected.put(item.name, row.get(item.column));
      }
      result.add(projected);
    }
    return distinct ? new ArrayList<>(new LinkedHashSet<>(result)) : result;
  }

  /**
   * SUM over no values is null; COUNT counts rows (COUNT(*)) or non-null values.
   */
  private static Object aggregate(Item item, List<Map<String, Object>> rows)
  {
    long count = 0;
    Double sum = null;
    boolean integral = true;
    for (Map<String, Object> row : rows) {
      if (!item.filter.test(row)) {
        continue;
      }
      final Object value = item.column == null ? 1 : row.get(item.column);
      if (value == null) {
        continue;
      }
      count++;
      if (value instanceof Number) {
        sum = (sum == null ? 0 : sum) + ((Number) value).doubleValue();
        integral &= !(value instanceof Double || value instanceof Float);
      }
    }
    if ("COUNT".equals(item.function)) {
      return count;
    }
    return sum == null ? null : integral ? (Object) sum.longValue() : sum;
  }

  private Item item(int index) throws SqlException
  {
    final Item item = new Item();
    final String first = peek();
    if (first != null && (first.equalsIgnoreCase("SUM") || first.equalsIgnoreCase("COUNT")) && "(".equals(peekAt(1))) {
      item.function = tokens.get(next++).toUpperCase(Locale.ROOT);
      expect("(");
      if (accept("*")) {
        if (!"COUNT".equals(item.function)) {
          throw new SqlException("Only COUNT takes *");
        }
      } else {
        item.column = identifier();
      }
      expect(")");
      if (accept("FILTER")) {
        expect("(");
        expect("WHERE");
        item.filter = or();
        expect(")");
      }
      item.name = String.format("EXPR$%d", index);
    } else {
      item.column = identifier();
      item.name = item.column;
    }
    if (accept("AS")) {
      item.name = identifier();
    }
    return item;
  }

  private Predicate<Map<String, Object>> or() throws SqlException
  {
    Predicate<Map<String, Object>> predicate = and();
    while (accept("OR")) {
      predicate = predicate.or(and());
    }
    return predicate;
  }

  private Predicate<Map<String, Object>> and() throws SqlException
  {
    Predicate<Map<String, Object>> predicate = comparison();
    while (accept("AND")) {
      predicate = predicate.and(comparison());
    }
    return predicate;
  }

  private Predicate<Map<String, Object>> comparison() throws SqlException
  {
    if (accept("(")) {
      final Predicate<Map<String, Object>> inner = or();
      expect(")");
      return inner;
    }
    final Function<Map<String, Object>, Object> left = operand();
    final String operator = tokens.size() > next ? tokens.get(next++) : "";
    if (!List.of("=", "<>", "!=", "<", ">", "<=", ">=").contains(operator)) {
      throw new SqlException(String.format("Expected a comparison, found [%s]", operator));
    }
    final Function<Map<String, Object>, Object> right = operand();
    return row -> {
      final Object a = left.apply(row);
      final Object b = right.apply(row);
      if (a == null || b == null) {
        return false;
      }
      final int order = a instanceof Number && b instanceof Number
                        ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                        : String.valueOf(a).compareTo(String.valueOf(b));
      switch (operator) {
        case "=":
          return order == 0;
        case "<>":
        case "!=":
          return order != 0;
        case "<":
          return order < 0;
        case ">":
          return order > 0;
        case "<=":
          return order <= 0;
        default:
          return order >= 0;
      }
    };
  }

  private Function<Map<String, Object>, Object> operand() throws SqlException
  {
    final String token = peek();
    if (token == null) {
      throw new SqlException("Unexpected end of query");
    }
    if (token.matches("\\d+(\\.\\d+)?")) {
      next++;
      final Object number = token.contains(".") ? (Object) Double.parseDouble(token) : (Object) Long.parseLong(token);
      return row -> number;
    }
    if (token.startsWith("'")) {
      next++;
      final String string = token.substring(1, token.length() - 1).replace("''", "'");
      return row -> string;
    }
    final String column = identifier();
    return row -> row.get(column);
  }

  private String identifier() throws SqlException
  {
    final String token = peek();
    if (token == null || !(token.startsWith("\"") || Character.isLetter(token.charAt(0)) || token.charAt(0) == '_')) {
      throw new SqlException(String.format("Expected a name, found [%s]", token));
    }
    next++;
    return token.startsWith("\"") ? token.substring(1, token.length() - 1) : token;
  }

  private String peek()
  {
    return peekAt(0);
  }

  private String peekAt(int offset)
  {
    return next + offset < tokens.size() ? tokens.get(next + offset) : null;
  }

  private boolean accept(String token)
  {
    if (token.equalsIgnoreCase(peek() == null ? "" : peek())) {
      next++;
      return true;
    }
    return false;
  }

  private void expect(String token) throws SqlException
  {
    if (!accept(token)) {
      throw new SqlException(String.format("Expected [%s], found [%s]", token, peek()));
    }
  }
}
