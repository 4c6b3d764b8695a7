package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's particle engine (intermediary name class_702): the live particles. */
public class class_702 {
    public final List<class_703> particles = new ArrayList<>();

    /** Its tick: every particle ticks, and the dead ones go. */
    public void method_3057() {
        for (class_703 particle : particles) {
            particle.method_3070();
        }
        particles.removeIf(particle -> !particle.isAlive());
    }

    /** Adds a particle. */
    public void method_3058(class_703 particle) {
        particles.add(particle);
    }
}
