// Stand-in for the shell in which a node agent runs the "run" command. It understands the command
// lines the manager sends (GroveAgentUtil.getCurlRunStringForConfigFile, OnPremFetchConfigBundleStage,
// OnPremStopServicesStage, OnPremDeleteClusterStackNotice): curl, unzip, rm, chmod, chown, cd and
// grove-stop, joined by &&, ||, ; and ( ), with quoting, unset-variable expansion and * globs.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Runs one command line for an agent in the agent's folder and collects its output (stdout and
 * stderr together). Paths are the agent's: "/opt/imply/conf" is ROOT/opt/imply/conf. curl really
 * sends its request (to the manager, for the node configuration). chown accepts the owner without
 * changing one, because the agents have no users of their own. A command the stand-in does not
 * know exits 127, as in a shell.
 */
class AgentShell
{
  private final Agent agent;
  private final StringBuilder output = new StringBuilder();
  private Path cwd;

  private List<Token> tokens;
  private int next;

  AgentShell(Agent agent)
  {
    this.agent = agent;
    this.cwd = agent.getRoot();
  }

  String getOutput()
  {
    return output.toString();
  }

  /**
   * Runs the command line and returns its exit code; 2 for a line it cannot parse.
   */
  int execute(String line)
  {
    final Command command;
    try {
      tokens = tokenize(line);
      next = 0;
      command = parseList();
      if (next < tokens.size()) {
        throw new SyntaxError(String.format("syntax error near unexpected token `%s'", tokens.get(next).text));
      }
    }
    catch (SyntaxError e) {
      output.append("bash: ").append(e.getMessage()).append('\n');
      return 2;
    }
    return command.run();
  }

  // ---- parsing ----

  private interface Command
  {
    int run();
  }

  private static class Token
  {
    private final String text;
    private final boolean operator;
    private final boolean glob;

    private Token(String text, boolean operator, boolean glob)
    {
      this.text = text;
      this.operator = operator;
      this.glob = glob;
    }
  }

  private static class SyntaxError extends RuntimeException
  {
    private SyntaxError(String message)
    {
      super(message);
    }
  }

  private static boolean isBreak(char c)
  {
    return Character.isWhitespace(c) || ";()&|<>".indexOf(c) >= 0;
  }

  private static List<Token> tokenize(String s)
  {
    final List<Token> tokens = new ArrayList<>();
    int i = 0;
    while (i < s.length()) {
      final char c = s.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (s.startsWith("&&", i) || s.startsWith("||", i)) {
        tokens.add(new Token(s.substring(i, i + 2), true, false));
        i += 2;
      } else if (c == ';' || c == '(' || c == ')') {
        tokens.add(new Token(String.valueOf(c), true, false));
        i++;
      } else if ("&|<>".indexOf(c) >= 0) {
        throw new SyntaxError(String.format("`%s': not supported by the stand-in agent", c));
      } else {
        final StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean glob = false;
        while (i < s.length() && !isBreak(s.charAt(i))) {
          final char d = s.charAt(i);
          if (d == '\'') {
            final int end = s.indexOf('\'', i + 1);
            if (end < 0) {
              throw new SyntaxError("unexpected EOF while looking for matching `''");
            }
            word.append(s, i + 1, end);
            quoted = true;
            i = end + 1;
          } else if (d == '"') {
            i++;
            while (i < s.length() && s.charAt(i) != '"') {
              final char e = s.charAt(i);
              if (e == '\\' && i + 1 < s.length() && "\"\\$`".indexOf(s.charAt(i + 1)) >= 0) {
                word.append(s.charAt(i + 1));
                i += 2;
              } else if (e == '$') {
                i = expand(s, i);
              } else {
                word.append(e);
                i++;
              }
            }
            if (i >= s.length()) {
              throw new SyntaxError("unexpected EOF while looking for matching `\"'");
            }
            quoted = true;
            i++;
          } else if (d == '\\') {
            if (i + 1 < s.length()) {
              word.append(s.charAt(i + 1));
            }
            quoted = true;
            i += 2;
          } else if (d == '$') {
            i = expand(s, i);
          } else if (d == '`') {
            throw new SyntaxError("command substitution is not supported by the stand-in agent");
          } else {
            glob |= d == '*' || d == '?';
            word.append(d);
            i++;
          }
        }
        // An unquoted expansion to nothing leaves no word, as in a shell.
        if (word.length() > 0 || quoted) {
          tokens.add(new Token(word.toString(), false, glob));
        }
      }
    }
    return tokens;
  }

  /**
   * Expands the parameter at s[i] == '$' and returns the index after it. The stand-in agents have
   * no environment variables, so $NAME, ${NAME} and ${NAME+word} all expand to nothing.
   */
  private static int expand(String s, int i)
  {
    if (s.startsWith("${", i)) {
      char quote = 0;
      for (int j = i + 2; j < s.length(); j++) {
        final char c = s.charAt(j);
        if (quote != 0) {
          if (c == quote) {
            quote = 0;
          }
        } else if (c == '\'' || c == '"') {
          quote = c;
        } else if (c == '}') {
          final String inner = s.substring(i + 2, j);
          if (!inner.matches("[A-Za-z_][A-Za-z0-9_]*(:?\\+.*)?")) {
            throw new SyntaxError(String.format("${%s}: not supported by the stand-in agent", inner));
          }
          return j + 1;
        }
      }
      throw new SyntaxError("unexpected EOF while looking for matching `}'");
    }
    int j = i + 1;
    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
      j++;
    }
    return j;
  }

  private boolean atOperator(String text)
  {
    return next < tokens.size() && tokens.get(next).operator && tokens.get(next).text.equals(text);
  }

  /**
   * list: and-or { ';' and-or }
   */
  private Command parseList()
  {
    final List<Command> commands = new ArrayList<>();
    commands.add(parseAndOr());
    while (atOperator(";")) {
      next++;
      if (next < tokens.size() && !atOperator(")")) {
        commands.add(parseAndOr());
      }
    }
    return () -> {
      int status = 0;
      for (Command command : commands) {
        status = command.run();
      }
      return status;
    };
  }

  /**
   * and-or: command { ('&&' | '||') command }
   */
  private Command parseAndOr()
  {
    final Command first = parseCommand();
    final List<String> operators = new ArrayList<>();
    final List<Command> rest = new ArrayList<>();
    while (atOperator("&&") || atOperator("||")) {
      operators.add(tokens.get(next++).text);
      rest.add(parseCommand());
    }
    return () -> {
      int status = first.run();
      for (int i = 0; i < rest.size(); i++) {
        if ("&&".equals(operators.get(i)) == (status == 0)) {
          status = rest.get(i).run();
        }
      }
      return status;
    };
  }

  /**
   * command: '(' list ')' | word { word }
   */
  private Command parseCommand()
  {
    if (atOperator("(")) {
      next++;
      final Command list = parseList();
      if (!atOperator(")")) {
        throw new SyntaxError("syntax error: `)' expected");
      }
      next++;
      return () -> {
        final Path saved = cwd;
        try {
          return list.run();
        }
        finally {
          cwd = saved;
        }
      };
    }
    final List<Token> words = new ArrayList<>();
    while (next < tokens.size() && !tokens.get(next).operator) {
      words.add(tokens.get(next++));
    }
    if (words.isEmpty()) {
      throw new SyntaxError(next < tokens.size()
                            ? String.format("syntax error near unexpected token `%s'", tokens.get(next).text)
                            : "syntax error: unexpected end of file");
    }
    return () -> runSimple(words);
  }

  // ---- commands ----

  private int runSimple(List<Token> words)
  {
    final List<String> args = new ArrayList<>();
    for (Token word : words) {
      args.addAll(word.glob ? glob(word.text) : List.of(word.text));
    }
    final String name = args.remove(0);
    try {
      switch (name) {
        case "cd":
          return cd(args);
        case "curl":
          return curl(args);
        case "unzip":
          return unzip(args);
        case "rm":
          return rm(args);
        case "chmod":
          return chmod(args);
        case "chown":
          return chown(args);
        case "grove-stop":
          agent.stopServices();
          return 0;
        default:
          output.append(String.format("bash: %s: command not found%n", name));
          return 127;
      }
    }
    catch (IOException e) {
      output.append(String.format("%s: %s%n", name, e));
      return 1;
    }
  }

  /**
   * A word with * or ? in its last path segment becomes the sorted matching paths, or stays as it
   * is when nothing matches.
   */
  private List<String> glob(String word)
  {
    final int slash = word.lastIndexOf('/');
    final String dirPart = slash >= 0 ? word.substring(0, slash + 1) : "";
    final String pattern = word.substring(slash + 1);
    if (dirPart.contains("*") || dirPart.contains("?")) {
      return List.of(word);
    }
    final Pattern regex = Pattern.compile(
        ("\\Q" + pattern + "\\E").replace("*", "\\E[^/]*\\Q").replace("?", "\\E[^/]\\Q")
    );
    final List<String> matches = new ArrayList<>();
    final Path dir = dirPart.isEmpty() ? cwd : path(dirPart);
    if (Files.isDirectory(dir)) {
      try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
        for (Path entry : entries) {
          final String entryName = entry.getFileName().toString();
          if (regex.matcher(entryName).matches() && (!entryName.startsWith(".") || pattern.startsWith("."))) {
            matches.add(dirPart + entryName);
          }
        }
      }
      catch (IOException e) {
        return List.of(word);
      }
    }
    matches.sort(Comparator.naturalOrder());
    return matches.isEmpty() ? List.of(word) : matches;
  }

  private Path path(String agentPath)
  {
    return agent.resolve(agentPath, cwd);
  }

  private int cd(List<String> args)
  {
    final Path dir = args.isEmpty() ? agent.getRoot() : path(args.get(0));
    if (!Files.isDirectory(dir)) {
      output.append(String.format("bash: cd: %s: No such file or directory%n", args.get(0)));
      return 1;
    }
    cwd = dir;
    return 0;
  }

  /**
   * The curl options the manager's command lines use: -sSLf, -u, -o, --create-dirs, --retry, -m,
   * -X, -H, -d (also @file) and --cacert (the request is sent by Java's HTTP client, with Java's
   * trusted certificates).
   */
  private int curl(List<String> args) throws IOException
  {
    boolean silent = false;
    boolean showError = false;
    boolean fail = false;
    boolean location = false;
    boolean createDirs = false;
    String user = null;
    String out = null;
    String method = null;
    String data = null;
    String missingData = null;
    String url = null;
    int retries = 0;
    double maxTime = 0;
    final List<String> headers = new ArrayList<>();

    for (int i = 0; i < args.size(); i++) {
      final String arg = args.get(i);
      String option = null;
      String value = null;
      if (arg.startsWith("--")) {
        if ("--create-dirs".equals(arg)) {
          createDirs = true;
        } else if ("--retry".equals(arg) || "--cacert".equals(arg)) {
          option = arg;
        } else {
          output.append(String.format("curl: option %s: is unknown%n", arg));
          return 2;
        }
      } else if (arg.startsWith("-") && arg.length() > 1) {
        for (int k = 1; k < arg.length() && option == null; k++) {
          final char flag = arg.charAt(k);
          switch (flag) {
            case 's':
              silent = true;
              break;
            case 'S':
              showError = true;
              break;
            case 'f':
              fail = true;
              break;
            case 'L':
              location = true;
              break;
            case 'u':
            case 'o':
            case 'X':
            case 'H':
            case 'd':
            case 'm':
              option = "-" + flag;
              if (k + 1 < arg.length()) {
                value = arg.substring(k + 1);
              }
              break;
            default:
              output.append(String.format("curl: option -%s: is unknown%n", flag));
              return 2;
          }
        }
      } else {
        url = arg;
      }

      if (option != null) {
        if (value == null) {
          if (i + 1 >= args.size()) {
            output.append(String.format("curl: option %s: requires parameter%n", option));
            return 2;
          }
          value = args.get(++i);
        }
        switch (option) {
          case "-u":
            user = value;
            break;
          case "-o":
            out = value;
            break;
          case "-X":
            method = value;
            break;
          case "-H":
            headers.add(value);
            break;
          case "-d":
            if (value.startsWith("@") && !Files.isRegularFile(path(value.substring(1)))) {
              missingData = value.substring(1);
              data = "";
            } else {
              data = value.startsWith("@") ? readData(value.substring(1)) : value;
            }
            break;
          case "--retry":
            retries = Integer.parseInt(value);
            break;
          case "-m":
            maxTime = Double.parseDouble(value);
            break;
          default:
            // --cacert: see the method comment
            break;
        }
      }
    }
    final boolean printErrors = !silent || showError;
    if (missingData != null && !silent) {
      output.append(String.format("Warning: Couldn't read data from file \"%s\", this makes an empty POST.%n", missingData));
    }
    if (url == null) {
      output.append("curl: no URL specified!\n");
      return 2;
    }

    final HttpRequest.Builder request;
    try {
      request = HttpRequest.newBuilder(URI.create(url.contains("://") ? url : "http://" + url));
    }
    catch (IllegalArgumentException e) {
      if (printErrors) {
        output.append("curl: (3) URL using bad/illegal format or missing URL\n");
      }
      return 3;
    }
    boolean contentType = false;
    for (String header : headers) {
      final int colon = header.indexOf(':');
      if (colon > 0) {
        final String headerName = header.substring(0, colon).trim();
        contentType |= "content-type".equalsIgnoreCase(headerName);
        request.header(headerName, header.substring(colon + 1).trim());
      }
    }
    if (data != null && !contentType) {
      request.header("Content-Type", "application/x-www-form-urlencoded");
    }
    if (user != null) {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    }
    if (maxTime > 0) {
      request.timeout(Duration.ofMillis((long) (maxTime * 1000)));
    }
    request.method(
        method != null ? method : (data != null ? "POST" : "GET"),
        data != null ? HttpRequest.BodyPublishers.ofString(data) : HttpRequest.BodyPublishers.noBody()
    );
    final HttpClient.Builder clientBuilder = HttpClient.newBuilder()
                                                      .version(HttpClient.Version.HTTP_1_1)
                                                      .followRedirects(location ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER);
    if (maxTime > 0) {
      clientBuilder.connectTimeout(Duration.ofMillis((long) (maxTime * 1000)));
    }
    final HttpClient client = clientBuilder.build();
    final URI uri = request.build().uri();

    // --retry: a timeout or an HTTP 408, 429, 500, 502, 503 or 504 is tried again after 1, 2, 4 ... s.
    HttpResponse<byte[]> response = null;
    long delay = 1000;
    for (int attempt = 0; ; attempt++) {
      try {
        response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        if (attempt >= retries || !Set.of(408, 429, 500, 502, 503, 504).contains(response.statusCode())) {
          break;
        }
      }
      catch (HttpTimeoutException e) {
        if (attempt >= retries) {
          if (printErrors) {
            output.append(String.format("curl: (28) Operation timed out after %d milliseconds%n", (long) (maxTime * 1000)));
          }
          return 28;
        }
      }
      catch (ConnectException e) {
        if (printErrors) {
          output.append(String.format(
              "curl: (7) Failed to connect to %s port %d: Connection refused%n",
              uri.getHost(),
              uri.getPort() > 0 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80)
          ));
        }
        return 7;
      }
      catch (IOException e) {
        if (printErrors) {
          output.append(String.format("curl: (56) Failure when receiving data from the peer: %s%n", e.getMessage()));
        }
        return 56;
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return 130;
      }
      try {
        Thread.sleep(delay);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return 130;
      }
      delay *= 2;
    }

    if (fail && response.statusCode() >= 400) {
      if (printErrors) {
        output.append(String.format("curl: (22) The requested URL returned error: %d%n", response.statusCode()));
      }
      return 22;
    }
    if (out == null) {
      output.append(new String(response.body(), StandardCharsets.UTF_8));
      return 0;
    }
    final Path target = path(out);
    if (createDirs) {
      Files.createDirectories(target.getParent());
    }
    if (!Files.isDirectory(target.getParent())) {
      if (printErrors) {
        output.append(String.format("Warning: Failed to open the file %s: No such file or directory%n", out));
        output.append("curl: (23) Failure writing output to destination\n");
      }
      return 23;
    }
    Files.write(target, response.body());
    return 0;
  }

  /**
   * -d @file: the file's text without its line breaks, as curl sends it.
   */
  private String readData(String file) throws IOException
  {
    return Files.readString(path(file)).replace("\r", "").replace("\n", "");
  }

  /**
   * unzip [-o] FILE: extracts into the current folder; without -o an existing file is kept.
   */
  private int unzip(List<String> args) throws IOException
  {
    final boolean overwrite = args.contains("-o");
    String file = null;
    for (String arg : args) {
      if (!arg.equals("-o") && file == null) {
        file = arg;
      }
    }
    if (file == null) {
      output.append("unzip: no zipfile given\n");
      return 10;
    }
    final Path zip = path(file);
    if (!Files.isRegularFile(zip)) {
      output.append(String.format("unzip:  cannot find or open %1$s, %1$s.zip or %1$s.ZIP.%n", file));
      return 9;
    }
    output.append(String.format("Archive:  %s%n", file));
    try (ZipFile zipFile = new ZipFile(zip.toFile())) {
      final Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        final ZipEntry entry = entries.nextElement();
        final Path target = cwd.resolve(entry.getName()).normalize();
        if (!target.startsWith(cwd)) {
          output.append(String.format("warning:  skipped \"../\" path component(s) in %s%n", entry.getName()));
          continue;
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
          output.append(String.format("   creating: %s%n", entry.getName()));
        } else if (overwrite || !Files.exists(target)) {
          Files.createDirectories(target.getParent());
          try (InputStream in = zipFile.getInputStream(entry)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
          }
          output.append(String.format("  inflating: %s%n", entry.getName()));
        }
      }
    }
    catch (java.util.zip.ZipException e) {
      output.append(String.format("  End-of-central-directory signature not found.  %s is not a zipfile.%n", file));
      return 9;
    }
    return 0;
  }

  /**
   * rm [-f] FILE...: removes files (not folders).
   */
  private int rm(List<String> args) throws IOException
  {
    final boolean force = args.contains("-f");
    int status = 0;
    for (String arg : args) {
      if (arg.equals("-f")) {
        continue;
      }
      final Path target = path(arg);
      if (Files.isDirectory(target)) {
        output.append(String.format("rm: cannot remove '%s': Is a directory%n", arg));
        status = 1;
      } else if (!Files.deleteIfExists(target) && !force) {
        output.append(String.format("rm: cannot remove '%s': No such file or directory%n", arg));
        status = 1;
      }
    }
    return status;
  }

  /**
   * chmod MODE FILE...: MODE is octal (755) or [ugoa]*[+-][rwx]+ (+x).
   */
  private int chmod(List<String> args) throws IOException
  {
    if (args.size() < 2) {
      output.append("chmod: missing operand\n");
      return 1;
    }
    final String mode = args.get(0);
    final Matcher symbolic = Pattern.compile("([ugoa]*)([-+])([rwx]+)").matcher(mode);
    if (!mode.matches("[0-7]{3}") && !symbolic.matches()) {
      output.append(String.format("chmod: invalid mode: '%s'%n", mode));
      return 1;
    }
    int status = 0;
    for (String file : args.subList(1, args.size())) {
      final Path target = path(file);
      if (!Files.exists(target)) {
        output.append(String.format("chmod: cannot access '%s': No such file or directory%n", file));
        status = 1;
        continue;
      }
      if (!symbolic.matches()) {
        Files.setPosixFilePermissions(target, Agent.permissions(Integer.parseInt(mode)));
        continue;
      }
      final Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
      permissions.addAll(Files.getPosixFilePermissions(target));
      final String who = symbolic.group(1).isEmpty() || symbolic.group(1).contains("a") ? "ugo" : symbolic.group(1);
      for (char w : who.toCharArray()) {
        for (char p : symbolic.group(3).toCharArray()) {
          final PosixFilePermission permission = PosixFilePermission.valueOf(
              (w == 'u' ? "OWNER_" : w == 'g' ? "GROUP_" : "OTHERS_") + (p == 'r' ? "READ" : p == 'w' ? "WRITE" : "EXECUTE")
          );
          if ("+".equals(symbolic.group(2))) {
            permissions.add(permission);
          } else {
            permissions.remove(permission);
          }
        }
      }
      Files.setPosixFilePermissions(target, permissions);
    }
    return status;
  }

  /**
   * chown [-R] OWNER[:GROUP] FILE...: the files must exist; their owner is left as it is.
   */
  private int chown(List<String> args)
  {
    final List<String> operands = new ArrayList<>();
    for (String arg : args) {
      if (!arg.startsWith("-")) {
        operands.add(arg);
      }
    }
    if (operands.size() < 2) {
      output.append("chown: missing operand\n");
      return 1;
    }
    int status = 0;
    for (String file : operands.subList(1, operands.size())) {
      if (!Files.exists(path(file))) {
        output.append(String.format("chown: cannot access '%s': No such file or directory%n", file));
        status = 1;
      }
    }
    return status;
  }
}
