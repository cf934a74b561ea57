/*
 * Collects source files from a directory, strips their comments and joins them into one marked-up
 * text. readAllFilesToBatch takes candidate paths from getAllCodeFiles, which walks the tree and
 * keeps regular files that isSourceCodeFile accepts. Each path then goes to readContent, which
 * checks it again, reads it as UTF-8 text, removes comments with regular expressions chosen by
 * extension, and trims the result. isSourceCodeFile decides in this order: special file name,
 * extension against the two static sets, and, for extensions in neither set, a sample of the
 * file's bytes. Each decision is cached per extension in a map shared by all callers until
 * clearCache empties it.
 */
package dalvavo.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the extension cache below is process-wide state shared by all threads
 * and callers.
 */
public class SourceCodeReader {
    // 定义 FileStatus 枚举类
    public enum FileStatus {
        /**
         * Each constant carries a fixed integer code, 0 through 3 in declaration order, which
         * getStatus returns.
         */
        UNPROCESSED(0),
        PROCESSING(1),
        PROCESSED(2),
        SKIPPED(3);

        private final int status;

        FileStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(SourceCodeReader.class);

    // 扩展的源代码文件扩展名集合
    private static final Set<String> SOURCE_CODE_EXTENSIONS = new HashSet<>(Arrays.asList(
        // 主流编程语言
        "java", "kt", "kts", "scala", "groovy", "clj", "cljs", "cljc",
        // C/C++ 系列
        "c", "cpp", "cc", "cxx", "h", "hpp", "hh",
        // C# 和 .NET
        "cs", "vb",
        // 脚本语言
        "py", "pyw", "js", "jsx", "ts", "tsx",
        // 系统编程语言
        "go", "rs",
        // Web 开发语言
        "php", "dart", "swift",
        // 其他编程语言
        "m", "mm", "rb", "pl", "pm", "t",
        // 其他语言
        "r", "lua", "sql", "asm", "s",
        // Fortran 系列
        "f", "for", "f90", "f95",
        // 函数式编程语言
        "hs", "lhs", "elm", "erl", "hrl", "ex", "exs", "vim",
        // Lisp 系列
        "lisp", "scm", "rkt", "edn",
        // Pascal 系列及其他
        "pas", "pp", "p", "xtend", "jj",
        // 其他可能的文件
        "fxml", "puml"
    ));

    // 排除的非源代码文件扩展名集合
    private static final Set<String> NON_SOURCE_CODE_EXTENSIONS = new HashSet<>(Arrays.asList(
        // 可执行文件和二进制
        "exe", "dll", "so", "dylib", "a", "lib", "class", "jar", "war", "ear",
        "apk", "ipa",
        
        // 文档和办公文件
        "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", 
        "epub", "mobi", "txt", "md", "markdown", "rst", "adoc", "asciidoc", 
        "rtf", "tex", "docbook", "lst",
        
        // 媒体文件
        "jpg", "jpeg", "png", "gif", "bmp", "ico", "svg", "webp", "tiff", "tif",
        "psd", "ai", "mp3", "wav", "flac", "aac", "ogg", "m4a", "wma", "aiff",
        "mp4", "avi", "mov", "wmv", "flv", "mkv", "webm", "m4v", "mpg", "mpeg",
        
        // 归档文件
        "zip", "rar", "7z", "tar", "gz", "bz2", "xz", "lz", "lzma",
        
        // 数据库和存储文件
        "db", "sqlite", "sqlite3", "mdb", "accdb", "cache", "idx",
        
        // 字体文件
        "ttf", "otf", "woff", "woff2", "eot", "pfb",
        
        // Web 相关（非代码）
        "html", "htm", "xhtml", "css", "less", "sass", "scss",
        
        // 配置文件（除了特定程序相关的）
        "xml", "json", "yaml", "yml", "toml", "ini", "cfg", "conf", "properties",
        "config", "mf", "bnd", "prefs",
        
        // 脚本文件（独立于编程语言）
        "sh", "bash", "zsh", "fish", "ps1", "bat", "cmd", "vbs",
        
        // 构建和项目文件
        "gradle", "build", "mk", "makefile", "cmake",
        
        // 日志和临时文件
        "log", "tmp", "bak", "old", "backup", "temp", "vm",
        
        // 虚拟机和容器文件
        "vmdk", "ova", "ovf", "dockerfile",
        
        // 其他格式
        "bin", "dat", "raw", "iso", "img", "com", "gsn", "sys", "vwr", "spec",
        "repo", "isl", "iss", "dsp", "dpr", "sln", "csproj", "def", "launch",
        "webloc", "plist", "iml", "ecore", "genmodel", "axmp", "axmi", "auml", "zsr", "xmi",
        "mdxml", "lic", "properties_org", "jetinc", "javajet", "xmljet", "template",
        "xmljetinc", "javajetinc", "propertiesjet", "mfjet", "htmljet",
        "propertiesjetinc", "fram", "stamp", "stampnotation", "scdl", "scdlnotation",
        "mmnotation", "xsd", "validation", "exsd", "setup", "file",
        "dev", "win", "cjs", "mjs", "cts","mts",
        "map", "lock", "url", "aird", "xslt", "manifest",
        "org", "uml", "notation", "applescript", "md5", "bsd", "license"
    ));

    // 特殊文件名也被视为源代码
    private static final Set<String> SPECIAL_SOURCE_NAMES = new HashSet<>(Arrays.asList(
        "makefile", "gnumakefile"
    ));

    // 文件扩展名缓存，提高重复检查的性能
    private static final Map<String, Boolean> EXTENSION_CACHE = new ConcurrentHashMap<>();

    /**
     * Each file's cleaned text sits between "// --- File: name ---" and "// --- End Of File: name
     * ---" lines, followed by a blank line, and the returned list holds the appended paths in the
     * same order. Only the bare file name goes into the markers, so files with equal names in
     * different subdirectories get identical markers.
     */
    public static CodeBatch readAllFilesToBatch(Path directoryPath, boolean includeSubdirectories) throws IOException {
        StringBuilder combinedCode = new StringBuilder();
        List<Path> files = new ArrayList<>();

        for (Path filePath : getAllCodeFiles(directoryPath, includeSubdirectories)) {
            try {
                // readContent runs isSourceCodeFile again; if that now returns false, the result
                // is an empty string and the path is still appended between its markers.
                String trimmedContent = SourceCodeReader.readContent(filePath);
                String fileName = filePath.getFileName().toString();
                LOGGER.debug("Processing file: {}", fileName);
                combinedCode.append("// --- File: ").append(fileName).append(" ---\n");
                combinedCode.append(trimmedContent);
                combinedCode.append("\n// --- End Of File: ").append(fileName).append(" ---\n\n");
                files.add(filePath);
            } catch (IOException e) {
                // A failed read, including bytes that are not valid UTF-8, is logged and left out
                // of both the text and the list, so the two stay in step and the loop moves on.
                LOGGER.error("Cannot read file: {}.", filePath, e);
            }
        }

        return new CodeBatch(combinedCode.toString(), files);
    }

    /**
     * 优化的源代码文件过滤方法
     * 使用缓存和多重检查机制提高性能和准确性
     *
     * @param directoryPath 要处理的目录路径
     * @param includeSubdirectories 是否包含子目录
     * @return 源代码文件路径列表
     * @throws IOException 当发生 I/O 错误时抛出
     */
    public static List<Path> getAllCodeFiles(Path directoryPath, boolean includeSubdirectories) throws IOException {
        // 检查路径是否存在且是目录
        if (!Files.isDirectory(directoryPath)) {
            // Also thrown for a path that does not exist, since Files.isDirectory returns false
            // for it.
            throw new IOException("Provided path is not a directory: " + directoryPath);
        }
        
        // 记录开始时间用于性能统计
        long startTime = System.currentTimeMillis();
        
        // 根据是否需要包含子目录来设置最大遍历深度
        int maxDepth = includeSubdirectories ? Integer.MAX_VALUE : 1;

        // 使用 Java NIO 的 Files.walk 方法遍历目录树，优化的过滤和收集
        try (Stream<Path> paths = Files.walk(directoryPath, maxDepth)) {
            // Depth 1 lists only direct children; the starting directory is depth 0 and is dropped
            // by the regular-file filter. The try-with-resources closes the directory handles the
            // walk opens.
            List<Path> result = paths
                    .filter(Files::isRegularFile)  // 首先过滤出普通文件
                    .filter(SourceCodeReader::isSourceCodeFile)  // 优化的源代码文件检测
                    .collect(Collectors.toList());  // 收集为列表
            
            // 记录性能统计
            long duration = System.currentTimeMillis() - startTime;
            LOGGER.debug("Found {} source code files in {} ms", result.size(), duration);
            
            return result;
        }
    }

    /**
     * 优化的源代码文件检测方法
     * 使用多层级检查：文件存在性 -> 扩展名缓存 -> 扩展名检查 -> 文件内容检查（仅在必要时）
     *
     * @param filePath 文件路径
     * @return 如果是源代码文件返回 true，否则返回 false
     */
    private static boolean isSourceCodeFile(Path filePath) {
        // 快速验证文件是否存在且可读
        if (!Files.isRegularFile(filePath) || !Files.isReadable(filePath)) {
            // Because readability is checked here, getAllCodeFiles drops files the process cannot
            // read, even when their extension is a source one.
            return false;
        }
        
        // Lowercasing here makes every later name and extension test case-insensitive, e.g.
        // "Main.JAVA" yields "java".
        String fileName = filePath.getFileName().toString().toLowerCase();
        
        // 首先检查特殊的源代码文件名（无扩展名的重要文件）
        if (SPECIAL_SOURCE_NAMES.contains(fileName)) {
            // These names have no dot, so without this check they would fall to the
            // empty-extension rejection below; "Makefile" is accepted in any letter case.
            return true;
        }

        // The test is on the whole path string with forward slashes, so a file under a
        // meta-inf/services directory is rejected whatever its extension; it runs before the
        // cache, so it never affects cached results.
        if (filePath.toString().toLowerCase().contains("meta-inf/services/")) {
            return false;
        }

        // 获取文件扩展名并检查是否有效
        String extension = getFileExtension(fileName);
        // Empty covers no dot, a dot only at the start as in ".gitignore", and a trailing dot as
        // in "notes.", all rejected without a content check.
        if (extension.isEmpty()) {
            return false;
        }

        // 使用缓存提高重复扩展名检查的性能
        Boolean cachedResult = EXTENSION_CACHE.get(extension);
        // The key is the extension alone, so a decision made from one file's content for an
        // unknown extension is reused for every later file with that extension until clearCache
        // runs.
        if (cachedResult != null) {
            return cachedResult;
        }

        // 检查已知的源代码扩展名
        boolean result;
        // The source set is checked first, so an extension listed in both sets would count as
        // source.
        if (SOURCE_CODE_EXTENSIONS.contains(extension)) {
            result = true;
        } else if (NON_SOURCE_CODE_EXTENSIONS.contains(extension)) {
            result = false;
        } else {
            // 对于未知扩展名，执行快速内容检查（仅对小文件）
            // 超过10MB 的文件跳过内容检查以避免性能问题
            result = isTextFileByContent(filePath.toFile());
        }

        // 缓存结果
        EXTENSION_CACHE.put(extension, result);
        // False results are cached too, so a later file with that extension is rejected without
        // reading its content.
        return result;
    }

    /**
     * 优化的文件内容检测方法
     * 只读取文件开头部分进行启发式判断
     *
     * @param file 要检查的文件
     * @return 如果文件是文本文件返回 true，否则返回 false
     */
    private static boolean isTextFileByContent(File file) {
        // 读取文件的前8KB 进行内容分析，以平衡准确性和性能
        final int MAX_CHECK_SIZE = 8192;
        
        // At most the first 8192 bytes of a file up to 10,485,760 bytes are read, and the file is
        // judged by the share of bytes outside a text range.
        try {
            // File.length returns 0 both for an empty file and for one that cannot be accessed, so
            // either case returns true below.
            long fileSize = file.length();
            
            // 空文件被认为是文本文件
            if (fileSize == 0) {
                return true;
            }
            
            // 对于大文件，采用快速排除策略
            // 如果文件超过10MB，认为不是源代码文件（大多数源代码文件都比较小）
            final long MAX_SOURCE_FILE_SIZE = 10_485_760; // 10MB
            if (fileSize > MAX_SOURCE_FILE_SIZE) {
                return false;
            }
            
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // The cast to int is in range because the value is capped at 8192 first.
                int checkSize = (int) Math.min(MAX_CHECK_SIZE, fileSize);
                byte[] buffer = new byte[checkSize];
                // A single read call may fill less than the buffer, so only the first bytesRead
                // bytes are examined.
                int bytesRead = raf.read(buffer);
                
                // -1 means end of file at offset 0, which happens if the file was emptied after
                // its length was taken.
                if (bytesRead == -1) {
                    return true; // 空文件被认为是文本文件
                }

                // 优化的启发式方法：统计非文本字节
                int nonTextCount = 0;
                for (int i = 0; i < bytesRead; i++) {
                    byte b = buffer[i];
                    // 文本字节范围：控制字符 9-13（制表符、换行、回车等）、可打印ASCII(32-126)、ESC(27)
                    if ((b < 9) || (b > 13 && b < 32 && b != 27) || (b > 126)) {
                        // Java bytes are signed, so 0x80 to 0xFF are negative and caught by b < 9:
                        // every non-ASCII byte, including each byte of a UTF-8 multibyte
                        // character, counts as non-text, while b > 126 matches only 127.
                        nonTextCount++;
                        // 优化：如果在前100字节就发现太多非文本字节，提前返回
                        if (i < 100 && nonTextCount > 10) {
                            // Fires on the eleventh non-text byte if it lies within the first 100
                            // positions; if the eleventh comes later, only the final ratio
                            // decides.
                            return false;
                        }
                    }
                }

                // 如果超过10%的字节是非文本字节，认为不是文本文件
                double nonTextRatio = (double) nonTextCount / bytesRead;
                // The threshold is strict: with 1000 bytes read, 99 non-text bytes give 0.099 and
                // pass, while 100 give exactly 0.1 and fail.
                return nonTextRatio < 0.1;
            }
        } catch (IOException e) {
            LOGGER.debug("Error reading file for content detection: {}", file.getAbsolutePath(), e);
            // The caller caches this false for the extension, so one unreadable file can decide
            // later files of the same unknown extension.
            return false;
        }
    }

    /**
     * 辅助方法：从文件名中提取扩展名
     *
     * @param fileName 文件名（已转换为小写）
     * @return 文件扩展名（不包含点号），如果没有扩展名则返回空字符串
     */
    private static String getFileExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        // The caller must pass a lowercased name, since nothing is lowercased here;
        // "archive.tar.gz" yields only "gz".
        return (lastDot > 0 && lastDot < fileName.length() - 1) ? 
               fileName.substring(lastDot + 1) : "";
    }

    /**
     * Returns "" with a warning for a rejected path instead of throwing, so by return value that
     * case looks like an empty or all-comment file.
     */
    public static String readContent(Path filePath) throws IOException {
        if (!isSourceCodeFile(filePath)) {
            LOGGER.warn("Attempted to read non-source code file: {}", filePath);
            return "";
        }

        // Decodes as UTF-8 and throws an IOException on bytes that are not valid UTF-8.
        String content = Files.readString(filePath);
        // This overload lowercases after extracting, so it yields the same extension as the String
        // version used by isSourceCodeFile.
        String fileExtension = getFileExtension(filePath);

        // Removal is purely textual: each pattern deletes any match wherever it occurs, including
        // inside string literals, and because "." stops at line ends, block patterns remove only
        // comments that open and close on one line.
        switch(fileExtension) {
            case "java":
            case "kt":
            case "kts":
            case "scala":
            case "groovy":
            case "c":
            case "cpp":
            case "cc":
            case "cxx":
            case "h":
            case "hpp":
            case "hh":
            case "cs":
            case "js":
            case "jsx":
            case "ts":
            case "tsx":
            case "go":
            case "rs":
            case "swift":
            case "dart":
            case "mm":
            case "m":
                content = content.replaceAll("//.*", "");
                content = content.replaceAll("/\\*.*?\\*/", "");
                break;

            case "py":
            case "pyw":
                // Python 中行注释用 # 表示
                content = content.replaceAll("#.*", "");
                // 多行字符串 ''' 或 """ ... """
                content = content.replaceAll("('''.*?''')", "");
                // A docstring such as """Doc.""" is removed only when both quote triples are on
                // one line.
                content = content.replaceAll("(\"\"\".*?\"\"\")", "");
                break;

            case "php":
                // PHP 可以使用 // 和 #，也支持 /* ... */ 块注释
                content = content.replaceAll("//.*", "");
                // Runs after the // pass, so a '#' anywhere in what is left of a line removes the
                // rest of it.
                content = content.replaceAll("#.*", "");
                content = content.replaceAll("/\\*.*?\\*/", "");
                break;

            case "r":
            case "pl":
            case "pm":
            case "t":
                // R、Perl 用 # 作行注释
                content = content.replaceAll("#.*", "");
                break;

            case "rb":
                // Ruby 注释用 #
                content = content.replaceAll("#.*", "");
                break;

            case "lua":
                // Lua 行注释用 --（# 是长度运算符）
                content = content.replaceAll("--.*", "");
                break;

            case "asm":
            case "s":
                // 汇编常用 ;（TDL/Intel）或 #（GAS/AT&T）或 //（GAS C 风格）
                content = content.replaceAll(";.*", "");
                content = content.replaceAll("#.*", "");
                // With the three markers stripped in turn, "mov eax, 1 ; set" becomes "mov eax, 1
                // ".
                content = content.replaceAll("//.*", "");
                break;

            case "sql":
                // SQL 支持 -- 行注释和 /* ... */ 块注释
                content = content.replaceAll("--.*", "");
                content = content.replaceAll("/\\*.*?\\*/", "");
                break;

            case "hs":
            case "lhs":
                // Haskell 支持行注释 -- ，块注释 {- ... -}
                content = content.replaceAll("--.*", "");
                // The braces are escaped so the pattern matches the literal "{-" and "-}"; lazy
                // matching stops at the first "-}" on the line.
                content = content.replaceAll("\\{-.*?-\\}", "");
                break;

            case "elm":
                // Elm 行注释 --，块注释 {- ... -}
                content = content.replaceAll("--.*", "");
                content = content.replaceAll("\\{-.*?-\\}", "");
                break;

            case "erl":
            case "hrl":
                // Erlang 和其头文件用 % 作行注释
                content = content.replaceAll("%.*", "");
                break;
            case "ex":
            case "exs":
                // Elixir 注释用 #（% 用于 map 和 struct）
                content = content.replaceAll("#.*", "");
                break;


            case "lisp":
            case "scm":
                // LISP/Scheme 将 ; 注释到行末，或用 #|...|# 多行块注释
                content = content.replaceAll(";.*", "");
                // Runs after the ';' pass, so a block comment is removed only if both "#|" and
                // "|#" are still on the same line.
                content = content.replaceAll("#\\|.*?\\|#", "");
                break;
            case "clj":
            case "cljc":
            case "cljs":
            case "rkt":
                // Clojure 及 Racket 同 LISP/Scheme 规则
                content = content.replaceAll(";.*", "");
                content = content.replaceAll("#\\|.*?\\|#", "");
                break;
            case "edn":
                // EDN 只去除 ; 行注释
                content = content.replaceAll(";.*", "");
                break;


            case "p":
            case "pas":
                // Pascal 同 Delphi，用 {…}、(*…*) 或 // 行注释
                content = content.replaceAll("\\{.*?\\}", "");
                content = content.replaceAll("\\(\\*.*?\\*\\)", "");
                content = content.replaceAll("//.*", "");
                break;
            case "pp":
                // Delphi 也用 {…}、(*…*) 或 // 行注释
                content = content.replaceAll("\\{.*?\\}", "");
                content = content.replaceAll("\\(\\*.*?\\*\\)", "");
                content = content.replaceAll("//.*", "");
                break;

            case "vb":
                // Visual Basic 单行注释用单引号 '
                content = content.replaceAll("'.*", "");
                break;
            case "vbs":
                // VBScript 同 VB，单引号 '
                content = content.replaceAll("'.*", "");
                break;
            case "vim":
                // Vimscript 用双引号 " 作行注释
                content = content.replaceAll("\".*", "");
                // Removes from the first double quote anywhere on a line to its end.
                break;

            case "f":
            case "f90":
            case "f95":
                // Fortran 可用 ! 行注释，f77 则 C 在行首
                // 先去 ! 注释
                content = content.replaceAll("!.*", "");
                // f77 的 C 注释须在行首，正则 ^C ... 去除
                content = content.replaceAll("(?m)^\\s*C\\s+.*", "");
                // The (?m) flag lets ^ match at each line start; the match is case-sensitive and
                // needs whitespace after the C, so "C  note" is removed and "c  note" is kept.
                break;
            case "for":
                // Fortran 77 语法
                // 去除 ! 注释
                content = content.replaceAll("!.*", "");
                // 行首 C 注释
                content = content.replaceAll("(?m)^\\s*C\\s+.*", "");
                break;

            default:
                // Reached by listed extensions with no case above, such as "xtend" or "puml", by
                // Makefile names whose extension is empty, and by extensions accepted through the
                // content check; their text is only trimmed.
                LOGGER.debug("No comment removal for extension: {}, returning full content", fileExtension);
                break;
        }

        // Trimming affects only the start and end of the whole text; lines emptied by comment
        // removal stay as blank lines.
        return content.trim();
    }

    public static String getFileExtension(Path filePath) {
        String fileName = filePath.getFileName().toString();
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
            // Same rules as the private overload: ".env" and "README." both return "".
            return fileName.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * 清除扩展名缓存
     */
    public static void clearCache() {
        // After clearing, unknown extensions are judged again from file content on their next
        // check.
        EXTENSION_CACHE.clear();
    }

    /**
     * 获取缓存统计信息
     * @return 缓存中的扩展名数量
     */
    public static int getCacheSize() {
        // The count includes extensions cached as false as well as true.
        return EXTENSION_CACHE.size();
    }
}
