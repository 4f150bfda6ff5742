window.stub=1;
