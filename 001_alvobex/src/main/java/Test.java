/**
 * Entry point that only prints the fixed text Test.main() to standard output.
 */
public class Test
            {
            public static void main(String[] args) 
                {
                System.out.println("Test.main()");
                }
            }
