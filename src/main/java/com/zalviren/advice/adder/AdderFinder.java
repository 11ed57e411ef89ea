package com.zalviren.advice.adder;

import com.zalviren.indexing.ClassIndexFilter;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Identifies whether methods add data to their object. Candidates are selected by name prefix,
 * then the method body is analysed for side effects to find what the data is added to.
 */
public class AdderFinder {

    private static final Logger logger = Loggers.getLogger(AdderFinder.class);

    private static final List<String> adderPrefixes
        = Arrays.asList("add", "put", "insert", "append", "increment");

    public static Optional<String> findAdder(final MethodNode methodNode,
                                             final String className) {
        // Only non-static methods are candidates
        if (!ClassIndexFilter.isInstanceMethod(methodNode)) {
            return Optional.empty();
        }
        // Skip private methods
        if ((methodNode.access & Opcodes.ACC_PRIVATE) != 0) {
            return Optional.empty();
        }
        // If the method name does not start with something suggestive of an adder method ("add",
        // "put" etc.), then it is not a candidate either.
        if (!ClassIndexFilter.hasPrefixAmong(adderPrefixes, methodNode)) {
            return Optional.empty();
        }

        final AdderInterpreter interpreter = new AdderInterpreter();
        final Analyzer analyzer = new Analyzer(interpreter);
        try {
            analyzer.analyze(className, methodNode);
            return interpreter.adderName();
        } catch (final AnalyzerException exception) {
            logger.debug("adder analysis failed for {}.{}{}, reason: ",
                className, methodNode.name, methodNode.desc, exception);
            logger.info(Loggers.userMarker(), "{} seems to be invalid; in particular {} "
                    + "could not be analysed. This is likely due to a broken jar file. "
                    + "Try replacing this class with a valid version.", className,
                MethodReference.of(ClassNames.toJavaName(className), methodNode.name,
                    methodNode.desc).format(
                    MethodReference.Format.UNQUALIFIED));
        }
        return Optional.empty();
    }
}
