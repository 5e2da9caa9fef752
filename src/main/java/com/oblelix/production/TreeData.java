/*
 * Holds the drop list that TreeAnalyzer builds and caches per input.
 */
package com.oblelix.production;

import java.util.List;

public record TreeData(List<ProductionDrop> drops) {}
