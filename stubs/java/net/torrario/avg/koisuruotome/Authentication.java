package net.torrario.avg.koisuruotome;

/**
 * Stand-in for the store's purchase check. This build has no store, so the copy is never bought:
 * bought stays false unless a test sets it with its own call.
 */
public class Authentication {
	public boolean bought = false;
}
