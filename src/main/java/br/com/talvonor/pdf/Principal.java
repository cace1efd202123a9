/*
 * Holds an empty main method; running it does nothing.
 */
package br.com.talvonor.pdf;

public class Principal {

    public static void main(String[] args) throws Exception {
    }

}
