// Stand-in for Minecraft's GoalSelector: holds prioritised goals and runs them each tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        goals.removeIf(wrapped -> {
            if (!filter.test(wrapped.getGoal())) return false;
            if (wrapped.isRunning()) wrapped.stop();
            return true;
        });
    }

    public void tick() {
        // Every usable goal runs at once; unlike Minecraft, flags never make a goal wait for or
        // interrupt another.
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.isRunning()) {
                if (wrapped.getGoal().canContinueToUse()) wrapped.getGoal().tick();
                else wrapped.stop();
            } else if (wrapped.getGoal().canUse()) {
                wrapped.start();
                wrapped.getGoal().tick();
            }
        }
    }
}
